package org.talend.studiolite.p2.touchpoint.actions;

/**
 * Parameter names that these touchpoint actions read from their parameter map.
 */
public class ActionConstants {
	/**
	 * configure jvm args
	 */
	public static final String PARM_JVM_ARGS = "jvmArgs"; //$NON-NLS-1$

	/**
	 * configure template files to check, separated by |
	 */
	public static final String PARM_ARGS_TEMPLATES = "templates"; //$NON-NLS-1$
}
