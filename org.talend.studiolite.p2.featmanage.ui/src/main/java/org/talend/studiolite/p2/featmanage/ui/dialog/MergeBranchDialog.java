/*
 * Message dialog whose text is a wrapping Link laid out to stretch across the panel, in a
 * resizable window. Clicks on the link go to onLinkClicked, a no-op that subclasses can override.
 */
package org.talend.studiolite.p2.featmanage.ui.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class MergeBranchDialog extends MessageDialog {

    private Link msgLink;

    private String msg;

    public MergeBranchDialog(Shell parentShell, String title, String... btns) {
        // Takes no image and no base message; the last button label is the default, so with zero
        // labels the index is -1.
        super(parentShell, title, null, null, MessageDialog.NONE, btns, btns.length - 1);
    }

    /**
     * Must be called before the dialog is opened: the text is copied into the Link once, when
     * createCustomArea builds it.
     */
    public void setMessage(String msg) {
        this.msg = msg;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        GridData data = new GridData(GridData.FILL_BOTH);
        panel.setLayoutData(data);

        FormLayout fl = new FormLayout();
        fl.marginBottom = 20;
        panel.setLayout(fl);

        msgLink = new Link(panel, SWT.WRAP);
        msgLink.setText(msg);
        FormData fd = new FormData();
        fd.top = new FormAttachment(0);
        fd.left = new FormAttachment(0);
        // The width keeps the message at least the dialog's minimum message width, while the right
        // attachment lets it grow with the panel.
        fd.width = getMinimumMessageWidth();
        fd.right = new FormAttachment(100);
        msgLink.setLayoutData(fd);

        addListeners();

        return panel;
    }

    private void addListeners() {
        msgLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                onLinkClicked(e);
            }
        });
    }

    protected void onLinkClicked(SelectionEvent e) {

    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
