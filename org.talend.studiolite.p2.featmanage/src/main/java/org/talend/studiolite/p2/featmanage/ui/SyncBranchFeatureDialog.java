/*
 * Shows a dialog that lists feature names for the current project branch and asks whether to
 * restart. The constructor picks plain or error mode from whether the update site can be reached.
 * In error mode the message embeds a learn-more anchor, which the Link built in createMessageArea
 * opens through the system launcher, and createButtonBar greys out the Restart button.
 * createCustomArea places the feature table above a question label.
 */
package org.talend.studiolite.p2.featmanage.ui;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.talend.core.model.general.Project;
import org.talend.repository.ProjectManager;
import org.talend.studiolite.p2.featmanage.i18n.Messages;

public class SyncBranchFeatureDialog extends MessageDialog {

    private List<String> feats;

    private boolean canConnectUpdateSite;

    public SyncBranchFeatureDialog(Project proj, List<String> feats, boolean canConnectUpdateSite) {
        // The image type is NONE when the update site is reachable and ERROR otherwise. CANCEL,
        // inherited from Dialog, is button index 1, so Cancel is the default button while Restart
        // sits at index 0. The message is passed as null here and set below.
        super(null, Messages.getString("SyncBranchFeatureDialog.title"), null, null, canConnectUpdateSite ? NONE : ERROR,
                CANCEL, Messages.getString("SyncBranchFeatureDialog.btn.restart"), IDialogConstants.CANCEL_LABEL);
        setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
        this.feats = feats;
        this.canConnectUpdateSite = canConnectUpdateSite;
        if (canConnectUpdateSite) {
            message = Messages.getString("SyncBranchFeatureDialog.message", ProjectManager.getCurrentBranchLabel(proj));
        } else {
            // The learn-more text is wrapped in an <a> anchor so the Link widget in
            // createMessageArea renders it as clickable.
            message = Messages.getString("SyncBranchFeatureDialog.message.err", ProjectManager.getCurrentBranchLabel(proj),
                    "<a>" + Messages.getString("SyncBranchFeatureDialog.message.err.learnmore") + "</a>");
        }
    }

    @Override
    protected Control createMessageArea(Composite composite) {
        Image image = getImage();
        if (image != null) {
            imageLabel = new Label(composite, SWT.NULL);
            image.setBackground(imageLabel.getBackground());
            imageLabel.setImage(image);
            GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
        }
        // A Link is used in place of a plain label so that anchors in the message become
        // clickable. The hint gives the message a preferred width of 300 dialog units.
        Link messageLink = new Link(composite, getMessageLabelStyle());
        messageLink.setText(message);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
                .hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT).applyTo(messageLink);
        // Any link selection opens the learn-more address from the message bundle, whichever
        // anchor was clicked.
        messageLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Program.launch(Messages.getString("SyncBranchFeatureDialog.message.err.learnmore.link")); //$NON-NLS-1$
            }

        });

        return composite;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // Buttons exist only after the base bar is built. Index 0 is Restart, which is disabled
        // when the update site can't be reached, leaving Cancel as the only choice.
        Control ctrl = super.createButtonBar(parent);
        getButton(0).setEnabled(canConnectUpdateSite);
        return ctrl;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        Composite panel = new Composite(parent, SWT.None);
        GridData data = new GridData(GridData.FILL_BOTH);
        panel.setLayoutData(data);
        panel.setLayout(new FormLayout());

        // Each entry of feats is shown through the default LabelProvider, which uses the object's
        // toString text.
        TableViewer t = new TableViewer(panel, SWT.MULTI | SWT.H_SCROLL | SWT.BORDER);
        t.setContentProvider(ArrayContentProvider.getInstance());
        t.setLabelProvider(new LabelProvider());
        t.setInput(feats);

        Label question = new Label(panel, SWT.None);

        FormData fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        fd.top = new FormAttachment(0);
        fd.height = 100;
        // The table spans the full panel width from the top and ends 5 pixels above the question
        // label. The label is aligned to the table's left and right edges and pinned to the panel
        // bottom.
        fd.bottom = new FormAttachment(question, -5, SWT.TOP);
        Control tControl = t.getControl();
        tControl.setLayoutData(fd);

        question.setText(Messages.getString("SyncBranchFeatureDialog.question"));
        fd = new FormData();
        fd.left = new FormAttachment(tControl, 0, SWT.LEFT);
        fd.right = new FormAttachment(tControl, 0, SWT.RIGHT);
        fd.bottom = new FormAttachment(100);
        question.setLayoutData(fd);
        return panel;
    }

}
