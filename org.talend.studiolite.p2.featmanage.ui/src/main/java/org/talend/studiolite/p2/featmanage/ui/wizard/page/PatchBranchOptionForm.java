/*
 * Builds a two-option chooser in which the user picks between a main-branch panel and a
 * maintenance-branch panel, with a "learn more" link pinned below. init lays out the widgets and
 * wires each panel's radio selection to a private handler. That handler clears the other panel's
 * radio and then calls the callback registered through the matching setter, so the two radios act
 * as one exclusive group. Callers read the choice back through isMainBranchSelected and
 * isMaintenanceSelected.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.page;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.ColorConstants;
import org.talend.commons.ui.runtime.image.EImage;
import org.talend.commons.ui.runtime.image.ImageProvider;
import org.talend.commons.ui.runtime.image.ImageUtils;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;

public class PatchBranchOptionForm extends Composite implements IStudioLiteP2FeatManageUI.IPatchBranchOptionForm {

    /**
     * Left-hand option panel; its handler deselects maintenanceGroup, and the reverse also holds.
     */
    private OptionGroupPanel mainGroup;

    private OptionGroupPanel maintenanceGroup;

    /**
     * Callbacks set through the public setters; while one is null, selecting its branch still
     * updates the radios but notifies no one. The Void result is ignored.
     */
    private Supplier<Void> onMainBranchSelected;

    private Supplier<Void> onMaintenanceBranchSelected;

    public PatchBranchOptionForm(Composite parent, int style) {
        super(parent, style);
        init();
        // INHERIT_FORCE makes every child widget take this composite's background, so the nested
        // panels and labels have no backgrounds of their own.
        setBackgroundMode(SWT.INHERIT_FORCE);
    }

    private void init() {
        setLayout(new FormLayout());
        FormData fd = null;

        // Anchored to the bottom edge with a 10-pixel margin. Its top is tied later to
        // optionsPanel, so it fills whatever height is left below the options.
        Composite bottomPanel = new Composite(this, SWT.NONE);
        fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        fd.bottom = new FormAttachment(100, -10);
        bottomPanel.setLayoutData(fd);
        bottomPanel.setLayout(new FormLayout());
        // Empty wrapping label spanning the panel's width. Its bottom is later attached 10 pixels
        // above the link, so it absorbs the spare height and pushes the link down to the bottom.
        Label placeHolder = new Label(bottomPanel, SWT.WRAP);
        fd = new FormData();
        fd.top = new FormAttachment(0);
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        placeHolder.setLayoutData(fd);
        Link learnMoreLink = new Link(bottomPanel, SWT.WRAP);
        learnMoreLink.setText("<a>" + Messages.getString("PatchBranchOptionForm.choice.learnMore") + "</a>"); //$NON-NLS-1$
        fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.bottom = new FormAttachment(100);
        // Fixes the link's height to its preferred height, so the stretching in this panel lands
        // on the placeholder and not on the link.
        fd.height = learnMoreLink.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        learnMoreLink.setLayoutData(fd);
        // Opens the address held in the messages bundle with the platform's default program when
        // the mouse button is released over the link.
        learnMoreLink.addListener(SWT.MouseUp, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Program.launch(Messages.getString("PatchBranchOptionForm.choice.learnMore.link")); //$NON-NLS-1$
            }
        });
        ((FormData) placeHolder.getLayoutData()).bottom = new FormAttachment(learnMoreLink, -10, SWT.TOP);
        Label imgLabel = new Label(bottomPanel, SWT.NONE);
        imgLabel.setImage(ImageProvider.getImage(EImage.MOREINFO_ICON));
        fd = new FormData();
        // Sits 2 pixels right of the link and is vertically centred on it.
        fd.left = new FormAttachment(learnMoreLink, 2, SWT.RIGHT);
        fd.top = new FormAttachment(learnMoreLink, 0, SWT.CENTER);
        imgLabel.setLayoutData(fd);

        // Holds the prompt label and both option panels, spanning the full width from the top
        // edge.
        Composite optionsPanel = new Composite(this, SWT.NONE);
        optionsPanel.setLayout(new FormLayout());
        fd = new FormData();
        fd.top = new FormAttachment(0);
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        optionsPanel.setLayoutData(fd);

        ((FormData) bottomPanel.getLayoutData()).top = new FormAttachment(optionsPanel, 10, SWT.BOTTOM);

        Label choiceLabel = new Label(optionsPanel, SWT.NONE);
        choiceLabel.setText(Messages.getString("PatchBranchOptionForm.selectUpdateType")); //$NON-NLS-1$
        fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.top = new FormAttachment(0, 7);
        choiceLabel.setLayoutData(fd);

        // Each panel gives up this much width on its side of the midpoint. For a 600-pixel-wide
        // panel, mainGroup ends at 300 - 15 = 285 and maintenanceGroup starts 15 further right at
        // 300, so the gap between them is 15 pixels.
        int splitWidth = 15;
        mainGroup = new OptionGroupPanel(optionsPanel, SWT.NONE,
                Messages.getString("PatchBranchOptionForm.choice.17.title"),
                Messages.getString("PatchBranchOptionForm.choice.17.desc"), 1, 0, null, null, null);
        fd = new FormData();
        fd.left = new FormAttachment(choiceLabel, 0, SWT.LEFT);
        fd.top = new FormAttachment(choiceLabel, 5, SWT.BOTTOM);
        fd.right = new FormAttachment(50, -splitWidth);
        mainGroup.setLayoutData(fd);
        // Takes a whitened copy of the history icon for the maintenance panel. If that conversion
        // throws, the error is handled and the original provider image is used unchanged.
        Image image = ImageProvider.getImage(EImage.HISTORY);
        try {
            image = ImageUtils.getWhiteImage(image);
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        Color bannerColor = ColorConstants.ORANGE_COLOR;
        maintenanceGroup = new OptionGroupPanel(optionsPanel, SWT.NONE,
                Messages.getString("PatchBranchOptionForm.choice.8.title"),
                Messages.getString("PatchBranchOptionForm.choice.8.desc"),
                1, 1, image, bannerColor,
                Messages.getString("PatchBranchOptionForm.choice.8.banner"));
        // Disposes the white copy together with maintenanceGroup; the provider's shared image stays.
        if (image != null && image != ImageProvider.getImage(EImage.HISTORY)) {
            // Final copy so the anonymous dispose listener can capture the image.
            final Image fImg = image;
            maintenanceGroup.addDisposeListener(new DisposeListener() {

                @Override
                public void widgetDisposed(DisposeEvent disposeEvent) {
                    fImg.dispose();
                }
            });
        }
        fd = new FormData();
        // Tops are aligned with mainGroup, so the two panels sit side by side in one row.
        fd.top = new FormAttachment(mainGroup, 0, SWT.TOP);
        fd.left = new FormAttachment(mainGroup, splitWidth, SWT.RIGHT);
        fd.right = new FormAttachment(100);
        maintenanceGroup.setLayoutData(fd);

        mainGroup.addGroupRadioSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                onMainBranchSelected();
            }
        });

        maintenanceGroup.addGroupRadioSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                onMaintenanceBranchSelected();
            }
        });
        // Both radios start cleared, so neither isMainBranchSelected nor isMaintenanceSelected is
        // true until the user clicks one.
        maintenanceGroup.setGroupRadioSelection(false);
        mainGroup.setGroupRadioSelection(false);
    }

    /**
     * Exposes the panels themselves, so callers can change them directly, bypassing the
     * exclusive-selection handlers.
     */
    public OptionGroupPanel getMaintenanceGroup() {
        return maintenanceGroup;
    }

    public OptionGroupPanel getMainGroup() {
        return mainGroup;
    }

    /**
     * Acts only when the maintenance radio is now selected, so a deselection event calls no
     * callback.
     */
    private void onMaintenanceBranchSelected() {
        if (maintenanceGroup.isGroupRadioSelected()) {
            mainGroup.setGroupRadioSelection(false);
            if (onMaintenanceBranchSelected != null) {
                onMaintenanceBranchSelected.get();
            }
        }
    }

    private void onMainBranchSelected() {
        if (mainGroup.isGroupRadioSelected()) {
            maintenanceGroup.setGroupRadioSelection(false);
            if (onMainBranchSelected != null) {
                onMainBranchSelected.get();
            }
        }
    }

    /**
     * Replaces any earlier callback, and passing null turns notification off.
     */
    @Override
    public void setOnMaintenanceBranchSelectedListener(Supplier<Void> listener) {
        this.onMaintenanceBranchSelected = listener;
    }

    @Override
    public void setOnMainBranchSelectedListener(Supplier<Void> listener) {
        this.onMainBranchSelected = listener;
    }

    @Override
    public boolean isMainBranchSelected() {
        return mainGroup.isGroupRadioSelected();
    }

    @Override
    public boolean isMaintenanceSelected() {
        return maintenanceGroup.isGroupRadioSelected();
    }

    /**
     * The form is itself the SWT control that callers embed.
     */
    @Override
    public Control getControl() {
        return this;
    }

}
