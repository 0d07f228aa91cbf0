/*
 * A provisioning action that applies the jvmArgs parameter on execute and reverses it on undo.
 * execute passes the string to JVMArgumentUtil.updateVMArgs against the manipulator's launcher
 * data and caches the collection it returns under that same string. It then returns util.addArgs.
 * undo removes that cached collection, hands it to revertUpdatedVMArgs and returns
 * util.removeArgs. The cache lives in the instance, so undo can only revert what this same
 * instance executed.
 */
package org.talend.studiolite.p2.touchpoint.actions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.talend.studiolite.p2.touchpoint.utils.JVMArgumentUtil;

public class AddJVMArgumentsAction extends ProvisioningAction {

	public static final String ID = "addJvmArgs"; //$NON-NLS-1$

	private JVMArgumentUtil util = new JVMArgumentUtil();

	/**
	 * Keyed by the raw jvmArgs string. Running execute twice with the same string overwrites the
	 * first cached collection.
	 */
	private Map<String, Collection<String>> cachedArgsMap = new HashMap<>();

	@Override
	public IStatus execute(Map<String, Object> parameters) {
		try {
			String jvmArgs = (String) parameters.get(ActionConstants.PARM_JVM_ARGS);
			// A null, blank or missing parameter ends the action with an ERROR status before any
			// launcher data is touched.
			if (JVMArgumentUtil.isBlank(jvmArgs)) {
				return new Status(IStatus.ERROR, "org.talend.studiolite.p2.touchpoint",
						"The " + ActionConstants.PARM_JVM_ARGS + " parameter is not set in the \"" + ID + "\" action.",
						null);
			}
			Manipulator manipulator = (Manipulator) parameters.get("manipulator"); //$NON-NLS-1$
			LauncherData launcherData = manipulator.getLauncherData();
			// Without launcher data nothing is cached, so a later undo skips the revert and only
			// calls util.removeArgs.
			if (launcherData != null) {
				Collection<String> cachedArgs = JVMArgumentUtil.updateVMArgs(launcherData, jvmArgs);
				cachedArgsMap.put(jvmArgs, cachedArgs);
			}
			return util.addArgs(jvmArgs);
		} catch (Throwable t) {
			// Any failure, including a missing manipulator, is logged and reported as OK, so this
			// action does not fail provisioning.
			Platform.getLog(this.getClass()).error(t.getMessage(), t);
			// never throws exception here
			return Status.OK_STATUS;
		}
	}

	@Override
	public IStatus undo(Map<String, Object> parameters) {
		try {
			String jvmArgs = (String) parameters.get(ActionConstants.PARM_JVM_ARGS);
			if (JVMArgumentUtil.isBlank(jvmArgs)) {
				return new Status(IStatus.ERROR, "org.talend.studiolite.p2.touchpoint",
						"The " + ActionConstants.PARM_JVM_ARGS + " parameter is not set in the \"" + ID + "\" action.",
						null);
			}
			Manipulator manipulator = (Manipulator) parameters.get("manipulator"); //$NON-NLS-1$
			LauncherData launcherData = manipulator.getLauncherData();

			// Removing the entry rather than reading it means a second undo with the same string
			// finds nothing and does not revert twice.
			Collection<String> cachedArgs = cachedArgsMap.remove(jvmArgs);

			if (launcherData != null && cachedArgs != null) {
				// revert the VM args updated in execute
				JVMArgumentUtil.revertUpdatedVMArgs(launcherData, cachedArgs);
			}

			return util.removeArgs(jvmArgs);
		} catch (Throwable t) {
			Platform.getLog(this.getClass()).error(t.getMessage(), t);
			// never throws exception here
			return Status.OK_STATUS;
		}
	}

}
