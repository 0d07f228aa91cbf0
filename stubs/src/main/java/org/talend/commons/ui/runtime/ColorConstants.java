package org.talend.commons.ui.runtime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Host stand-in: the host's shared colours, never disposed by their users.
 */
public final class ColorConstants {

    public static final Color WHITE_COLOR = new Color(255, 255, 255);

    public static final Color INFO_COLOR = new Color(225, 238, 250);

    public static final Color YELLOW_COLOR = new Color(255, 243, 205);

    public static final Color WATHET_COLOR = new Color(0, 102, 204);

    public static final Color WARN_COLOR = new Color(255, 236, 204);

    public static final Color GREY_COLOR = new Color(190, 190, 190);

    public static final Color ORANGE_COLOR = new Color(255, 128, 0);

    private ColorConstants() {
    }

    public static Color getTableForegroundColor() {
        return Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }
}
