package org.talend.commons.ui.runtime.image;

import org.eclipse.swt.SWT;

/**
 * Host stand-in: the host's shared icons. The host's icon files are not available, so each icon is drawn from the
 * SWT system icon of the same meaning, at the given size.
 */
public enum EImage {

    WARNING_ICON(SWT.ICON_WARNING, 32),
    ERROR_ICON(SWT.ICON_ERROR, 32),
    INFORMATION_ICON(SWT.ICON_INFORMATION, 32),
    MOREINFO_ICON(SWT.ICON_QUESTION, 16),
    HISTORY(SWT.ICON_WORKING, 16),
    WARNING_SMALL(SWT.ICON_WARNING, 16);

    final int systemIcon;

    final int size;

    EImage(int systemIcon, int size) {
        this.systemIcon = systemIcon;
        this.size = size;
    }
}
