/*
 * Holds the option string that marks where JVM arguments begin.
 */
package org.talend.studiolite.p2.touchpoint;

public class Constants {

	public static final String OPTION_VMARGS = "-vmargs"; //$NON-NLS-1$

}
