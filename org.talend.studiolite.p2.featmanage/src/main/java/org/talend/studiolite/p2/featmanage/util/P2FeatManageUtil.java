/*
 * Gathers the required-feature models of a project and all its referenced projects, merges their
 * installable units, and prepares a studio restart after an update. A project without a saved
 * model gets one guessed from its contents when its origin version differs from the product
 * version, and the guess is saved back through a repository work unit. It also writes the exit
 * data that makes the restarted studio log on again, and checks a patch's compatibility, turning
 * any failure into a LoginException.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.commons.utils.VersionUtils;
import org.talend.commons.utils.system.EclipseCommandLine;
import org.talend.commons.utils.workbench.resources.ResourceUtils;
import org.talend.core.model.general.Project;
import org.talend.core.runtime.CoreRuntimePlugin;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.repository.ProjectManager;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.repository.model.IProxyRepositoryFactory;
import org.talend.studiolite.p2.api.EclipseCommandLineUtils;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;
import org.talend.studiolite.p2.featmanage.i18n.Messages;

@SuppressWarnings({ "unchecked", "restriction" })
public class P2FeatManageUtil {

    private static final Logger LOGGER = Logger.getLogger(P2FeatManageUtil.class);

    // Merges units through a HashSet, so a unit required by several projects appears once, relying
    // on InstallableUnitInfo equality; order is not kept and models with a null unit list add
    // nothing.
    public static List<InstallableUnitInfo> retrieveAllFeatInfos(Collection<RequiredFeaturesModel> feats) throws Exception {
        Set<InstallableUnitInfo> result = new HashSet<>();
        for (RequiredFeaturesModel feat : feats) {
            List<InstallableUnitInfo> features = feat.getRequiredInstallableUnits();
            if (features != null) {
                result.addAll(features);
            }
        }
        return new ArrayList<>(result);
    }

    // Returns the main project's model first, then one per referenced project; a project with
    // neither a saved nor a guessed model contributes no entry, so the list may be shorter than
    // the project count.
    public static List<RequiredFeaturesModel> loadAllRequiredFeaturesModels(IProgressMonitor monitor, Project proj, String path)
            throws Exception {
        ProjectManager pm = ProjectManager.getInstance();
        List<Project> allReferencedProjects = pm.getAllReferencedProjects();
        List<RequiredFeaturesModel> result = new ArrayList<>(allReferencedProjects.size() + 1);
        RequiredFeaturesModel mainModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj, path);
        if (mainModel == null) {
            // Null when the project's origin version matches the product version, in which case
            // nothing is saved.
            final RequiredFeaturesModel genModel = guessAllRequiredFeaturesModel(monitor, proj);
            mainModel = genModel;
            // save gen model in workspace
            if (mainModel != null) {
                // Saving happens in a repository work unit; a save failure is only passed to
                // ExceptionHandler, so the generated model is still returned.
                RepositoryWorkUnit repositoryWorkUnit = new RepositoryWorkUnit(proj, "Generate required features") {

                    @Override
                    public void run() throws PersistenceException, LoginException {
                        try {
                            genModel.save(monitor, proj, path);
                        } catch (Exception e) {
                            ExceptionHandler.process(e);
                        }
                    }
                };
                IProxyRepositoryFactory factory = CoreRuntimePlugin.getInstance().getProxyRepositoryFactory();
                factory.executeRepositoryWorkUnit(repositoryWorkUnit);
            }
        }
        if (mainModel != null) {
            result.add(mainModel);
        }
        for (Project refProj : allReferencedProjects) {
            // Cancellation is checked before and after each load so a cancel request takes effect
            // between referenced projects.
            P2Util.checkCancel(monitor);
            RequiredFeaturesModel refModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, refProj, path);
            P2Util.checkCancel(monitor);
            if (refModel == null) {
                RequiredFeaturesModel genRefModel = guessAllRequiredFeaturesModel(monitor, refProj);
                refModel = genRefModel;
                // save gen model in workspace if not null
                if (refModel != null) {
                    RepositoryWorkUnit repositoryWorkUnit = new RepositoryWorkUnit(refProj, "Generate required features") {

                        @Override
                        public void run() throws PersistenceException, LoginException {
                            try {
                                genRefModel.save(monitor, refProj, path);
                            } catch (Exception e) {
                                ExceptionHandler.process(e);
                            }
                        }
                    };
                    IProxyRepositoryFactory factory = CoreRuntimePlugin.getInstance().getProxyRepositoryFactory();
                    factory.executeRepositoryWorkUnit(repositoryWorkUnit);
                }
            }
            if (refModel != null) {
                result.add(refModel);
            }
        }
        return result;
    }

    // Reads one model per file path; null or empty input gives an empty list, and an unreadable or
    // unparsable file aborts the whole read with its exception.
    public static List<RequiredFeaturesModel> readRequiredFeaturesModels(IProgressMonitor monitor,
            Set<String> backupedTempFeatureFiles) throws Exception {
        List<RequiredFeaturesModel> result = new ArrayList<>();
        if (backupedTempFeatureFiles == null || backupedTempFeatureFiles.isEmpty()) {
            return result;
        }
        for (String f : backupedTempFeatureFiles) {
            // try-with-resources closes each stream even when parsing fails.
            try (FileInputStream is = new FileInputStream(new File(f))) {
                RequiredFeaturesModel model = RequiredFeaturesModel.readModel(is);
                result.add(model);
            }
        }
        return result;
    }

    // Returns null when no origin version is recorded for the project label or when it equals the
    // internal product version; otherwise scans the project folder for features. Example: origin
    // 7.3.1 with product 8.0.1 gives a guessed model, origin 8.0.1 gives null.
    public static RequiredFeaturesModel guessAllRequiredFeaturesModel(IProgressMonitor monitor, Project proj)
            throws Exception {
        RequiredFeaturesModel result = null;
        String projectVersion = ProjectManager.getInstance().getProjectLabelWithOriginVersion().get(proj.getLabel());
        if (StringUtils.isNotBlank(projectVersion)) {
            // Branding is stripped so the origin version has the same form as the internal version
            // it is compared with.
            projectVersion = VersionUtils.getProductVersionWithoutBranding(projectVersion);
            String prodVersion = VersionUtils.getInternalVersion();
            if (!StringUtils.equals(projectVersion, prodVersion)) {
                result = new RequiredFeaturesModel();
                Set<IStudioLiteP2Service.IInstallableUnitInfo> featSet = GuessFeatureUtil.guessRequiredFeatureModel(monitor,
                        ResourceUtils.getProject(proj.getTechnicalLabel()).getLocation().toPortableString());
                for (IStudioLiteP2Service.IInstallableUnitInfo info : featSet) {
                    // The cast expects every guessed unit to be an InstallableUnitInfo, otherwise
                    // a ClassCastException ends the guess.
                    result.getRequiredInstallableUnits().add((InstallableUnitInfo) info);
                }
            }
        }
        return result;
    }

    // Records command-line parameters in the exit data so the restarted studio reopens the same
    // project without the login dialog and without repeating the version check.
    public static void addContinueLogonParamAfterRestart(Project proj) {
        // backup the vm info from cmd into eclipse.exitdata when the builtin jre is used
        if (P2Util.getApiPref().getBoolean("pref.useBuiltinJre", false)) { //$NON-NLS-1$
            String vm = EclipseCommandLineUtils.getEclipseCommandParamValue("-vm"); //$NON-NLS-1$
            // Exit data is replaced by the -vm value plus vmargs joined by a newline, so vm
            // /jre/bin with vmargs -Xmx2g gives two lines; this runs first because it overwrites
            // any exit data set before it.
            if (vm != null && !vm.trim().isEmpty()) {
                String vmargs = System.getProperty("eclipse.vmargs"); //$NON-NLS-1$
                String cleanExitData = vm + ((vmargs == null || vmargs.trim().isEmpty()) ? "" : "\n" + vmargs); //$NON-NLS-1$ //$NON-NLS-2$
                System.setProperty("eclipse.exitdata", cleanExitData); //$NON-NLS-1$
            }
        }
        // add the -talendContinueLogon param to exitdata
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueLogon", Boolean.TRUE.toString(), false); //$NON-NLS-1$
        // add the --disableLoginDialog param to exitdata
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("--disableLoginDialog", null, false, true); //$NON-NLS-1$
        // add correct branch param to exitdata
        if (!proj.isLocal()) {
            // Only non-local projects get a branch parameter, taken from the main project branch.
            EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-branch", //$NON-NLS-1$
                    ProjectManager.getInstance().getMainProjectBranch(proj), false);
        }
        // skip the project version check after restart
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-skipProjectVersionCheck", Boolean.TRUE.toString(), false); //$NON-NLS-1$
    }

    // Asks the P2 core whether the patch properties are compatible; if not, shows the
    // compatibility message in an error dialog unless headless and throws LoginException with the
    // error text, while any other failure becomes a LoginException with the fail text.
    public static void checkUpdateCompatibility(Properties props) throws Exception {
        try {
            IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
            if (!p2.isCompatibleUpdate(props)) {
                final String message = p2.getCompatibleMessage(props);
                if (!CommonsPlugin.isHeadless()) {
                    // syncExec runs the dialog on the UI thread and waits, so the exception is
                    // thrown only after the user closes it.
                    Display.getDefault().syncExec(() -> {
                        MessageDialog.openError(DisplayUtils.getDefaultShell(),
                                Messages.getString("Update.compatibleCheck.title"), message); //$NON-NLS-1$
                    });
                }
                throw new LoginException(Messages.getString("Update.compatibleCheck.error"), new Exception(message)); //$NON-NLS-1$
            }
        } catch (LoginException e) {
            // Rethrown as is so the incompatibility error is not rewrapped by the generic catch
            // below.
            throw e;
        } catch (Exception e) {
            throw new LoginException(Messages.getString("Update.compatibleCheck.fail"), e); //$NON-NLS-1$
        }
    }
}
