/*
 * Rounded, colored notice panel that fills this composite. It holds an image on the left and a
 * bold, wrapping link; selecting the link opens a fixed URL with the platform's default handler.
 * The border color is derived from the fill color and is disposed together with the panel.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.page;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.talend.commons.ui.swt.composites.RoundCornerGroupPanel;

public class NewReleaseAvailableComp extends Composite {

    public NewReleaseAvailableComp(Composite parent, int style, Image image, Color color, String text, String url) {
        super(parent, style);
        init(image, color, text, url);
    }

    private void init(Image image, Color color, String text, String url) {
        setLayout(new FormLayout());
        RoundCornerGroupPanel newReleaseAvailableComp = new RoundCornerGroupPanel(this, SWT.NONE, 7);
        newReleaseAvailableComp.setBackground(color);
        newReleaseAvailableComp.setBackgroundMode(SWT.INHERIT_DEFAULT);
        Color borderColor = RoundCornerGroupPanel.createDiffColor(color, 7);
        newReleaseAvailableComp.setGroupBorderColor(borderColor);
        // The derived border color is a new resource owned here, so it is freed when the rounded
        // panel is disposed.
        newReleaseAvailableComp.addDisposeListener(e -> borderColor.dispose());
        FormData newReleaseAvailableCompGd = new FormData();
        newReleaseAvailableCompGd.left = new FormAttachment(0);
        newReleaseAvailableCompGd.right = new FormAttachment(100);
        newReleaseAvailableCompGd.top = new FormAttachment(0);
        newReleaseAvailableCompGd.bottom = new FormAttachment(100);
        newReleaseAvailableComp.setLayoutData(newReleaseAvailableCompGd);

        Label newReleaseAvailableImg = new Label(newReleaseAvailableComp, SWT.NONE);
        newReleaseAvailableImg.setImage(image);

        Link newReleaseLink = new Link(newReleaseAvailableComp, SWT.WRAP);
        newReleaseLink.setText(text);
        newReleaseLink.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
        newReleaseLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Every link selection opens the same url, whichever anchor in the text was
                // clicked.
                Program.launch(url);
            }
        });
        // Horizontal inset shared by the image's left edge and the link's right edge. The link
        // also sits 10 px right of the image and 10 px from the top and bottom.
        int widthMargin = 15;
        FormData newReleaseLinkFd = new FormData();
        newReleaseLinkFd.left = new FormAttachment(newReleaseAvailableImg, 10, SWT.RIGHT);
        newReleaseLinkFd.right = new FormAttachment(100, -widthMargin);
        newReleaseLinkFd.top = new FormAttachment(0, 10);
        newReleaseLinkFd.bottom = new FormAttachment(100, -10);
        newReleaseLink.setLayoutData(newReleaseLinkFd);

        FormData newReleaseAvailableImgFd = new FormData();
        newReleaseAvailableImgFd.left = new FormAttachment(0, widthMargin);
        // The image has no bottom attachment. Its centre is aligned with the link's centre, so a
        // multi-line link keeps the image at its vertical middle.
        newReleaseAvailableImgFd.top = new FormAttachment(newReleaseLink, 0, SWT.CENTER);
        newReleaseAvailableImg.setLayoutData(newReleaseAvailableImgFd);
    }

}
