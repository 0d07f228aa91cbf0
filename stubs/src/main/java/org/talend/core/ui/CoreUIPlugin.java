package org.talend.core.ui;

import org.eclipse.swt.widgets.Widget;

/**
 * Host stand-in: the host's core UI plug-in.
 */
public final class CoreUIPlugin {

    private CoreUIPlugin() {
    }

    /**
     * Gives the widget the id the workbench's CSS engine styles it by.
     */
    public static void setCSSId(Widget widget, String id) {
        widget.setData("org.eclipse.e4.ui.css.id", id);
    }
}
