package org.talend.commons.ui.gmf.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Host stand-in: the host's shell lookup. Called on the UI thread.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return the active shell, else the first open one, else null (a dialog then has no parent)
     */
    public static Shell getDefaultShell() {
        Display display = Display.getDefault();
        Shell shell = display.getActiveShell();
        if (shell == null && display.getShells().length > 0) {
            shell = display.getShells()[0];
        }
        return shell;
    }
}
