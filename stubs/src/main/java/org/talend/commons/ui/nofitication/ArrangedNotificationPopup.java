package org.talend.commons.ui.nofitication;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Host stand-in: the host's notification popup, a window in the bottom right corner of the display holding a title
 * and the subclass's controls, which closes itself after the set delay. Its shell's data is the popup.
 */
public abstract class ArrangedNotificationPopup extends Window {

    private final Display display;

    private long delayClose;

    public ArrangedNotificationPopup(Display display, int style) {
        super((Shell) null);
        this.display = display;
        setShellStyle(style);
    }

    public void setDelayClose(long delayClose) {
        this.delayClose = delayClose;
    }

    protected String getPopupShellTitle() {
        return null;
    }

    protected abstract void createControl(Composite parent);

    protected void afterCreate() {
        // nothing by default
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(String.valueOf(getPopupShellTitle()));
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, 0);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label title = new Label(composite, 0);
        title.setText(String.valueOf(getPopupShellTitle()));
        title.setFont(JFaceResources.getBannerFont());
        createControl(composite);
        return composite;
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Rectangle area = display.getPrimaryMonitor().getClientArea();
        return new Point(area.x + area.width - initialSize.x - 10, area.y + area.height - initialSize.y - 10);
    }

    @Override
    public int open() {
        create();
        afterCreate();
        if (delayClose > 0) {
            display.timerExec((int) Math.min(delayClose, Integer.MAX_VALUE), this::close);
        }
        return super.open();
    }
}
