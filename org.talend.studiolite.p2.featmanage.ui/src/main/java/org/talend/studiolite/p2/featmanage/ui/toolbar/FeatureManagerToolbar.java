/*
 * Composite holding one label with the has-update icon, hidden until highlight(true) shows it. The
 * constructor lays out the label, then registers a dispose listener so the icon image, which this
 * widget creates and owns, is released with it. highlight touches a widget and so must run on the
 * SWT UI thread, which FeatManageToolbarContribution ensures through asyncExec.
 */
package org.talend.studiolite.p2.featmanage.ui.toolbar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageImages;

public class FeatureManagerToolbar extends Composite {

    private Label updateNotificationImg;

    private Image imgHasUpdate;

    public FeatureManagerToolbar(Composite parent, int style) {
        super(parent, style);
        // Lays out this composite itself; the label exists once the constructor returns, so
        // highlight never finds it null.
        createControl(this);
        addDisposeListener(e -> disposeImage());
    }

    public void highlight(boolean highlight) {
        // FillLayout gives the label its space whether visible or not, so toggling the icon leaves
        // the toolbar's width unchanged.
        updateNotificationImg.setVisible(highlight);
    }

    private void createControl(Composite parent) {
        FillLayout layout = new FillLayout(SWT.HORIZONTAL);
        parent.setLayout(layout);

        updateNotificationImg = new Label(parent, SWT.NONE);
        updateNotificationImg.setImage(getHasUpdateImage());
        // Starts hidden; only highlight(true) reveals it.
        updateNotificationImg.setVisible(false);
    }

    private void createControl_backup(Composite parent) {
        FormLayout layout = new FormLayout();
        parent.setLayout(layout);

        ToolBar featManageToolBar = new ToolBar(parent, SWT.FLAT);
        ToolItem item = new ToolItem(featManageToolBar, SWT.NONE);
        item.setText(Messages.getString("FeatManageToolbarContribution.FeatureManager"));
        FormData formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(parent, 0, SWT.CENTER);
        featManageToolBar.setLayoutData(formData);

        Label updateNotificationImg = new Label(parent, SWT.NONE);
        updateNotificationImg.setImage(getHasUpdateImage());
        formData = new FormData();
        formData.left = new FormAttachment(featManageToolBar, 0, SWT.RIGHT);
        formData.top = new FormAttachment(featManageToolBar, 0, SWT.CENTER);
        formData.right = new FormAttachment(100);
        updateNotificationImg.setLayoutData(formData);
    }

    /**
     * The image is created lazily, only once per widget. This widget owns it and releases it when it
     * is disposed.
     */
    private Image getHasUpdateImage() {
        if (imgHasUpdate == null) {
            // HAS_UPDATE is a path resolved relative to FeatManageImages by the descriptor lookup.
            imgHasUpdate = FeatManageImages.getImageDescriptor(FeatManageImages.HAS_UPDATE).createImage();
        }
        return imgHasUpdate;
    }

    /**
     * Runs when this widget is disposed, also when it goes with its parent, which doesn't call
     * dispose(). Failures are reported rather than rethrown, which keeps disposal going.
     */
    private void disposeImage() {
        try {
            // The isDisposed check keeps a repeated call from disposing an image that is already
            // released.
            if (imgHasUpdate != null && !imgHasUpdate.isDisposed()) {
                imgHasUpdate.dispose();
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
    }

}
