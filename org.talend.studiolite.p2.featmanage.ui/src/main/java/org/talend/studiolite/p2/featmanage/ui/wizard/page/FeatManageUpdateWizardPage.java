/*
 * Shows the details of an available Studio update in a single wizard page and runs that update
 * when the user confirms. createControl builds every widget up front and fills it from placeholder
 * entries in returnValues. The first time the page becomes visible while incomplete, loadData
 * reads the update properties on a worker thread, replaces returnValues, and posts
 * initialize(true) and updatePageStatus back to the UI thread. initialize reads returnValues and
 * updateHook to fill the title, description, summary, release-note link and compatibility banner.
 * updateHook is shared by every step, decides whether Finish is enabled, and is the hook that
 * performUpdate hands to the p2 service.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.page;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.html.BrowserDynamicPartLocationListener;
import org.talend.commons.ui.runtime.ColorConstants;
import org.talend.commons.ui.runtime.exception.MessageBoxExceptionHandler;
import org.talend.commons.ui.runtime.image.EImage;
import org.talend.commons.ui.runtime.image.ImageProvider;
import org.talend.commons.ui.swt.dialogs.ErrorDialogWidthDetailArea;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.core.service.IStudioLiteP2Service.ICompatibilityPriority;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI.IFeatManageToolbarHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.featmanage.ui.content.SummaryHelper;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageImages;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageUtils;
import org.talend.studiolite.p2.featmanage.ui.wizard.FeatManageUIInstallWizard;

public class FeatManageUpdateWizardPage extends WizardPage {

    /**
     * Shared provider image, not owned by the page. It is used in the compatibility banner, on the
     * description label for an incompatible update, and in the new-patch notice.
     */
    private static final Image IMG_WARN = ImageProvider.getImage(EImage.WARNING_SMALL);

    /**
     * Created once when the class loads and shared by every instance of the page. It is applied
     * only as the description background when the update is not compatible.
     */
    private static final Color COLOR_LIGHT_SALMON = new Color(253, 229, 217);

    /**
     * Holds message keys such as update.name, update.description and update.release_note. Each
     * call is synchronized because loadData's worker thread clears and refills the map while
     * UI-thread listeners and initialize read it.
     */
    private final Map<String, Object> returnValues = Collections.synchronizedMap(new HashMap<String, Object>());

    private Composite container;

    private Composite progressBarComposite;

    /**
     * Bold 12-point font of the summary title, made by getControlFont and released in dispose().
     * The version font is released by its label's dispose listener instead.
     */
    private Font font;

    private Composite adminManagedComp;

    private Composite compatiblityIssuesComp;

    private Label validatedByAdminLabel;

    private Label versionLabel;

    private CLabel descriptionLabel;

    private Composite summaryComposite;

    private Label summaryLabel;

    private StyledText summaryText;

    private Browser browser;

    private Composite moreInfoComposite;

    private Link releaseNote;

    /**
     * Stays null until loading fails, then holds an ERROR status that findMostSevere reports
     * through getStatuses.
     */
    private IStatus pageStatus;

    private Button m2Delete;

    private InternalCheckUpdateHook updateHook;

    private Composite warnIssueComp;

    private Label warnIssueLabel;

    private FeatManageUIInstallWizard wizard;

    /**
     * Chosen by the caller and read only by performUpdate, to pick between a scheduled Job and a
     * run inside the wizard container.
     */
    private boolean updateInBackground = true;

    /**
     * Notice of a newer patch. Its exclude flag is set in setVisible from the hook's branch
     * property.
     */
    private NewReleaseAvailableComp newReleaseAvailableComp;

    /**
     * Fixed documentation page opened by the link in the m2 info banner, independent of the loaded
     * update messages.
     */
    private static final String LINK_MORE_URL = "https://docs.example/update-studio?version=80&lang=en&env=prd";

    /**
     * Create the wizard page.
     */
    public FeatManageUpdateWizardPage(FeatManageUIInstallWizard wizard, boolean updateInBackground) {
        super("WizardPage"); //$NON-NLS-1$
        this.wizard = wizard;
        this.updateInBackground = updateInBackground;
        // The first hook from the wizard is taken. This throws if there are no hooks.
        updateHook = wizard.getUpdateHooks().getHooks().values().stream().findFirst().get();
        setTitle(Messages.getString("FeatManageUpdateWizardDialog.wizard.title")); //$NON-NLS-1$
    }

    /**
     * Replacing the hook marks the page incomplete, so the next setVisible(true) calls loadData
     * again for the new hook.
     */
    public void setUpdateHook(InternalCheckUpdateHook hook) {
        this.updateHook = hook;
        setPageComplete(false);
    }

    /**
     * Create contents of the wizard page.
     *
     * @param parent
     */
    public void createControl(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        container.setBackground(ColorConstants.WHITE_COLOR);
        // The container must be registered with setControl because loadData and its posted UI
        // tasks check container.isDisposed() before touching widgets.
        setControl(container);

        createUpdateComposite(container);

        // Starting incomplete makes the first setVisible(true) start loadData and keeps Finish
        // disabled until updatePageStatus asks the hook.
        setPageComplete(false);
    }

    /**
     * Creates the grid rows top to bottom in this order: title, admin banner, compatibility
     * banner, description, summary, release-note row, m2 options, new-patch notice and progress
     * bar. The placeholder entries put into returnValues here must exist before createProgressBar
     * runs, because it calls initialize(false), which reads them.
     */
    public void createUpdateComposite(Composite parentComposite) {

        versionLabel = new Label(parentComposite, SWT.WRAP);
        GridData vgd = new GridData(SWT.LEFT, SWT.TOP, true, false);
        versionLabel.setLayoutData(vgd);

        // The field font is the summary's, so this one goes with its label.
        Font versionFont = getControlFont(versionLabel, 14);
        versionLabel.setFont(versionFont);
        versionLabel.addDisposeListener(e -> versionFont.dispose());
        versionLabel.setBackground(ColorConstants.WHITE_COLOR);
        // Placeholder title shown by initialize(false) until loadData replaces the whole map.
        returnValues.put("update.name", Messages.getString("FeatManageUpdateWizardPage.loadingTitle"));

        // add admin
        adminManagedComp = new Composite(parentComposite, SWT.NONE);
        GridData adminCompGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Excluded rows take no grid space. loadData clears this flag only when the update is
        // managed by TMC.
        adminCompGd.exclude = true;
        adminManagedComp.setLayoutData(adminCompGd);
        GridLayout adminCompLayout = new GridLayout(2, false);
        adminManagedComp.setLayout(adminCompLayout);
        adminManagedComp.setBackground(ColorConstants.INFO_COLOR);
        Label infoImg = new Label(adminManagedComp, SWT.WRAP);
        ImageData imageData = ImageProvider.getImage(EImage.INFORMATION_ICON).getImageData();
        // A scaled copy, owned by its label; the provider's shared image stays as it is.
        Image infoImage = new Image(infoImg.getDisplay(), imageData.scaledTo(16, 16));
        infoImg.addDisposeListener(e -> infoImage.dispose());
        infoImage.setBackground(ColorConstants.INFO_COLOR);
        infoImg.setImage(infoImage);
        infoImg.setBackground(ColorConstants.INFO_COLOR);
        GridData infoImgGd = new GridData(SWT.TOP);
        infoImg.setLayoutData(infoImgGd);

        validatedByAdminLabel = new Label(adminManagedComp, SWT.WRAP);
        validatedByAdminLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
        GridData validateGd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        validatedByAdminLabel.setLayoutData(validateGd);
        validatedByAdminLabel.setBackground(ColorConstants.INFO_COLOR);
        validatedByAdminLabel.setText(Messages.getString("FeatManageUpdateWizardPage.validatedByAdmin1"));
        // end add admin

        // add compatiblity issues
        this.compatiblityIssuesComp = new Composite(parentComposite, SWT.NONE);
        GridData compatiblityIssuesCompGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        compatiblityIssuesComp.setLayoutData(compatiblityIssuesCompGd);
        compatiblityIssuesComp.setBackground(ColorConstants.WHITE_COLOR);

        FormLayout formLayout = new FormLayout();
        compatiblityIssuesComp.setLayout(formLayout);
        Font boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);

        this.warnIssueComp = new Composite(compatiblityIssuesComp, SWT.NONE);
        FormData fd = new FormData();
        fd.top = new FormAttachment(0);
        fd.left = new FormAttachment(0);
        fd.right = new FormAttachment(100);
        warnIssueComp.setLayoutData(fd);
        Color warnColor = ColorConstants.YELLOW_COLOR;
        warnIssueComp.setBackground(warnColor);
        warnIssueComp.setLayout(new FormLayout());

        Label warnIssueImageLabel = new Label(warnIssueComp, SWT.NONE);
        warnIssueImageLabel.setBackground(warnColor);
        warnIssueImageLabel.setImage(IMG_WARN);
        fd = new FormData();
        fd.top = new FormAttachment(0, 5);
        fd.left = new FormAttachment(0, 5);
        warnIssueImageLabel.setLayoutData(fd);

        this.warnIssueLabel = new Label(warnIssueComp, SWT.WRAP);
        warnIssueLabel.setFont(boldFont);
        fd = new FormData();
        // The label is anchored 5 px right of the icon, top-aligned with it, and inset 5 px from
        // the right and bottom edges, so long messages wrap inside the strip.
        fd.top = new FormAttachment(warnIssueImageLabel, 0, SWT.TOP);
        fd.left = new FormAttachment(warnIssueImageLabel, 5, SWT.RIGHT);
        fd.right = new FormAttachment(100, -5);
        fd.bottom = new FormAttachment(100, -5);
        warnIssueLabel.setLayoutData(fd);
        warnIssueLabel.setBackground(warnColor);
        // end to compatiblity issues

        descriptionLabel = new CLabel(parentComposite, SWT.WRAP);
        GridData gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
        descriptionLabel.setLayoutData(gd);
        descriptionLabel.setBackground(ColorConstants.WHITE_COLOR);
        // Placeholder only; setDescriptionText prefers update.monthly_description when that entry
        // is present and not blank.
        returnValues.put("update.description", Messages.getString("FeatManageUpdateWizardPage.update.description"));

        summaryComposite = new Composite(parentComposite, SWT.NONE);
        GridLayout summaryCompLayout = new GridLayout(1, false);
        summaryCompLayout.marginWidth = 0;
        summaryCompLayout.marginHeight = 10;
        summaryComposite.setLayout(summaryCompLayout);
        summaryComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        summaryComposite.setBackground(ColorConstants.WHITE_COLOR);

        summaryLabel = new Label(summaryComposite, SWT.NONE);
        font = getControlFont(summaryLabel, 12);
        summaryLabel.setFont(font);
        summaryLabel.setBackground(ColorConstants.WHITE_COLOR);
        summaryLabel.setText(Messages.getString("FeatManageUpdateWizardDialog.update.summary.title")); //$NON-NLS-1$

        // Plain-text view of the summary. initialize shows it when no browser can be used or no
        // HTML is available, and hides it otherwise.
        summaryText = new StyledText(summaryComposite,
                SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        GridData summaryTextgd = new GridData(SWT.FILL, SWT.FILL, true, true);
        summaryTextgd.heightHint = 150;
        summaryTextgd.widthHint = 200;
        summaryText.setLayoutData(summaryTextgd);
        summaryText.setBackground(ColorConstants.WHITE_COLOR);

        // The browser is created only when supported. Otherwise the field stays null and every
        // later use checks for null.
        if (FeatManageUtils.isSupportBrowser()) {
            browser = new Browser(summaryComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
            browser.addLocationListener(new BrowserDynamicPartLocationListener());
            GridData summaryBrowsergd = new GridData(SWT.FILL, SWT.FILL, true, true);
            summaryBrowsergd.heightHint = 150;
            summaryBrowsergd.widthHint = 200;
            browser.setLayoutData(summaryBrowsergd);
            browser.setBackground(ColorConstants.WHITE_COLOR);
        }

        moreInfoComposite = new Composite(parentComposite, SWT.NONE);
        GridLayout moreInfoCompLayout = new GridLayout(2, false);
        moreInfoCompLayout.marginHeight = 10;
        moreInfoComposite.setLayout(moreInfoCompLayout);
        moreInfoComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        moreInfoComposite.setBackground(ColorConstants.WHITE_COLOR);

        releaseNote = new Link(moreInfoComposite, SWT.WRAP);
        releaseNote.setForeground(ColorConstants.WATHET_COLOR);
        releaseNote.setBackground(ColorConstants.WHITE_COLOR);
        returnValues.put("update.release_note", Messages.getString("FeatManageUpdateWizardPage.update.release_note"));

        // The URL is computed from returnValues at click time, so after loading it reflects the
        // loaded messages rather than the placeholders.
        releaseNote.addListener(SWT.MouseUp, new Listener() {

            @Override
            public void handleEvent(Event event) {
                Program.launch(FeatManageUtils.getUpdateReleaseNoteURL(returnValues));
            }
        });

        Label moreInforImage = new Label(moreInfoComposite, SWT.NONE);

        ImageRegistry imageRegistry = JFaceResources.getImageRegistry();
        // The icon is registered once in the shared JFace registry and reused by later instances.
        // If the descriptor cannot be found, get returns null and the label shows no image.
        if (imageRegistry.get("moreInforImage") == null) {
            ImageDescriptor imageDescriptor = FeatManageImages.getImageDescriptor("/icons/moreInfo.png"); //$NON-NLS-1$
            if (imageDescriptor != null) {
                imageRegistry.put("moreInforImage", imageDescriptor);
            }
        }
        moreInforImage.setImage(imageRegistry.get("moreInforImage"));
        moreInforImage.setBackground(ColorConstants.WHITE_COLOR);
        moreInforImage.addListener(SWT.MouseUp, new Listener() {

            @Override
            public void handleEvent(Event event) {
                Program.launch(FeatManageUtils.getUpdateReleaseNoteURL(returnValues));
            }
        });

        // m2 part
        Composite m2Container = new Composite(parentComposite, SWT.NONE);
        GridLayout m2ContainerLayout = new GridLayout(1, false);
        m2ContainerLayout.marginHeight = 5;
        m2Container.setLayout(m2ContainerLayout);
        GridData m2ContainerData = new GridData(GridData.FILL_HORIZONTAL);
        m2ContainerData.widthHint = 250;
        m2Container.setLayoutData(m2ContainerData);
        m2Container.setBackground(ColorConstants.WHITE_COLOR);

        Composite m2InfoComposite = new Composite(m2Container, SWT.NONE);
        GridLayout m2InfoLayout = new GridLayout(2, false);
        m2InfoComposite.setLayout(m2InfoLayout);
        GridData m2InfoData = new GridData(GridData.FILL_HORIZONTAL);
        m2InfoComposite.setLayoutData(m2InfoData);
        m2InfoComposite.setBackground(ColorConstants.INFO_COLOR);

        Label m2Image = new Label(m2InfoComposite, SWT.NONE);
        // Reuses the scaled info image, which stays owned by the admin banner's icon label and is
        // released with it.
        m2Image.setImage(infoImage);
        m2Image.setBackground(ColorConstants.INFO_COLOR);

        GridData m2ImageData = new GridData(SWT.FILL, SWT.TOP, false, true);
        m2Image.setLayoutData(m2ImageData);

        Link m2Link = new Link(m2InfoComposite, SWT.WRAP);
        // The formatted message takes the anchor markup as its argument, so only the "more" words
        // render as a link.
        String infoText = Messages.getString("FeatManageUpdateWizardPage.m2.info", //$NON-NLS-1$
                "<a>" + Messages.getString("FeatManageUpdateWizardPage.m2.more") + "</a>"); //$NON-NLS-1$
        m2Link.setText(infoText);
        m2Link.setBackground(ColorConstants.INFO_COLOR);
        m2Link.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        gridData.widthHint = 880;
        m2Link.setLayoutData(gridData);
        // A MouseUp listener on the whole link opens the page on any click on its text, not only
        // on the anchor.
        m2Link.addListener(SWT.MouseUp, new Listener() {

            @Override
            public void handleEvent(Event event) {
                Program.launch(LINK_MORE_URL);
            }
        });

        Composite m2DeleteComposite = new Composite(m2Container, SWT.NONE);
        RowLayout rl = new RowLayout();
        rl.marginTop = 10;
        m2DeleteComposite.setLayout(rl);
        m2DeleteComposite.setBackground(ColorConstants.WHITE_COLOR);
        // INHERIT_FORCE makes the checkbox draw on the white background instead of the default
        // widget colour.
        m2DeleteComposite.setBackgroundMode(SWT.INHERIT_FORCE);

        m2Delete = new Button(m2DeleteComposite, SWT.CHECK);
        m2Delete.setText(Messages.getString("FeatManageUpdateWizardPage.m2.delete"));
        try {
            // The initial state mirrors the stored preference. If reading it fails, the error is
            // logged and the box stays unchecked.
            m2Delete.setSelection(IStudioLiteP2Core.get().removeM2());
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        m2Delete.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // The preference is written only when the new state differs from the stored
                    // one, so no redundant saves happen.
                    if (m2Delete.getSelection() != IStudioLiteP2Core.get().removeM2()) {
                        IStudioLiteP2Core.get().saveRemoveM2(m2Delete.getSelection());
                    }
                } catch (Exception e1) {
                    ExceptionHandler.process(e1);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. Any
        // value at all locks the box below, so -Dtalend.studio.m2.clean=false leaves the stored
        // state but disables the checkbox.
        if (Boolean.getBoolean("talend.studio.m2.clean")) {
            m2Delete.setSelection(true);
        }
        if (System.getProperty("talend.studio.m2.clean") != null) {
            m2Delete.setEnabled(false);
        }

        // patch
        String releaseNoteUrlOfLatestPatch = "";
        // Runs synchronously on the UI thread while the page is built. On any failure the URL
        // stays empty and the notice is still created.
        try {
            IProgressMonitor monitor = new NullProgressMonitor();
            Properties latestUpdateProps = IStudioLiteP2Update.get().getLatestUpdateProps(monitor, true);
            Map<String, Object> updateMessages = P2Util.readUpdateMessages(monitor, latestUpdateProps);
            releaseNoteUrlOfLatestPatch = FeatManageUtils.getUpdateReleaseNoteURL(updateMessages);
        } catch (Exception e1) {
            ExceptionHandler.process(e1);
        }

        this.newReleaseAvailableComp = new NewReleaseAvailableComp(parentComposite, SWT.NONE,
                IMG_WARN, ColorConstants.WARN_COLOR,
                Messages.getString("NewPatchReleaseAvailable.msgs", "<a>" + Messages.getString("NewPatchReleaseAvailable.msgs.learnMore") + "</a>"), //$NON-NLS-1$
                releaseNoteUrlOfLatestPatch);
        this.newReleaseAvailableComp.setBackground(ColorConstants.WHITE_COLOR);
        GridData newReleaseAvailableCompGd = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
        // Hidden until setVisible decides from the hook's branch whether a newer patch should be
        // advertised.
        newReleaseAvailableCompGd.exclude = true;
        newReleaseAvailableComp.setLayoutData(newReleaseAvailableCompGd);
        //end patch

        Composite progressBarComposite = createProgressBar(parentComposite);
        gd = new GridData(SWT.FILL, SWT.TOP, false, false);
        progressBarComposite.setLayoutData(gd);
        // Hidden now, but createProgressBar has already queued an asyncExec that shows it. The net
        // effect is that the bar appears once the UI loop runs and stays until loadData's success
        // task hides it again.
        progressBarComposite.setVisible(false);
    }

    private Composite createProgressBar(Composite parent) {
        progressBarComposite = new Composite(parent, SWT.NONE);
        progressBarComposite.setBackground(ColorConstants.WHITE_COLOR);
        // Indeterminate, so no progress values are ever reported; it only signals that loading is
        // in progress.
        new ProgressBar(progressBarComposite, SWT.INDETERMINATE);
        changeProgressBarVisibility(parent, progressBarComposite, true);
        // Called last, after every widget exists, because initialize sets text on the title,
        // description and release-note link. Passing false skips the summary and browser handling.
        initialize(false);
        GridLayoutFactory.fillDefaults().generateLayout(progressBarComposite);
        return progressBarComposite;
    }

    /**
     * Can be called from either thread, because the change always runs later on the UI thread. It
     * is skipped if the composite has been disposed by then.
     */
    void changeProgressBarVisibility(Composite parent, Composite progressBarComposite, boolean showProgressBar) {
        parent.getDisplay().asyncExec(() -> {
            if (!progressBarComposite.isDisposed()) {

                progressBarComposite.setVisible(showProgressBar);
            }
        });
    }

    @Override
    public boolean canFlipToNextPage() {
        // This is the only page, so Finish, relabelled "Update", is the sole way forward.
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The page reloads only while it is incomplete. After a load where canUpdate returned
        // true, showing the page again does not reload; a failed load or a refusing hook reloads
        // each time the page is shown.
        if (visible && !isPageComplete()) {
            loadData(container, progressBarComposite);
        }

        if (visible) {
            // The buttons may not exist yet, so null is checked. They are relabelled each time the
            // page becomes visible.
            Button finishButton = wizard.getButton(IDialogConstants.FINISH_ID);
            if (finishButton != null) {
                finishButton.setText(Messages.getString("FeatManageUpdateWizardDialog.button.update"));
            }
            Button cancelButton = wizard.getButton(IDialogConstants.CANCEL_ID);
            if (cancelButton != null) {
                cancelButton.setText(Messages.getString("FeatManageUpdateWizardDialog.button.cancel"));
            }

            // Hides the wizard's own progress area; the foreground branch of performUpdate shows
            // it again.
            wizard.hideProgressBarPart(true);

            Object branch = updateHook.getProperty("branch");
            // A branch that is null or "main" in any case hides the notice, while a value such as
            // "maintenance/8.0" shows it. Only the exclude flag changes here, so the notice
            // appears at the container's next layout.
            boolean hideNewReleaseAvailableComp = branch == null || branch.toString().equalsIgnoreCase("main");
            GridData layoutData = (GridData) newReleaseAvailableComp.getLayoutData();
            layoutData.exclude = hideNewReleaseAvailableComp;
        }
    }

    private void loadData(Composite parent, Composite progressBarComposite) {
        // A plain thread keeps the network reads off the UI thread. Every widget access inside it
        // is posted through Display.asyncExec.
        new Thread(Messages.getString("FeatManageUpdateWizardPage.loaddata")) {

            @Override
            public void run() {

                IProgressMonitor monitor = new NullProgressMonitor();
                try {
                    IStudioLiteP2Update p2Update = IStudioLiteP2Update.get();

                    // If reading from the hook's URIs fails, control jumps to the outer catch,
                    // which records the error status.
                    Properties properties = p2Update.readLatestUpdateProps(monitor, updateHook.getUpdateUris());
                    try {
                        // This has its own try block, so a TMC lookup failure is only logged and
                        // loading continues. StringUtils.equals treats two null versions as equal.
                        // For example, both at "8.0.1" plus a managed answer from the service
                        // shows the admin banner.
                        Properties tmcUpdateProps = p2Update.getTmcUpdateProps(monitor, true);
                        if (tmcUpdateProps != null) {
                            String latestVersion = properties.getProperty("product.version");
                            String tmcUpdateVersion = tmcUpdateProps.getProperty("product.version");
                            if (StringUtils.equals(latestVersion, tmcUpdateVersion)
                                    && IStudioLiteP2Service.get().isUpdateManagedByTmc(monitor)) {
                                // This task is posted before the success task below, and tasks
                                // posted with asyncExec run in order. As a result,
                                // setDescriptionText can still hide the banner again if the update
                                // turns out to be incompatible.
                                Display.getDefault().asyncExec(() -> {
                                    if (container.isDisposed()) {
                                        return;
                                    }
                                    GridData validateGd = (GridData) adminManagedComp.getLayoutData();
                                    validateGd.exclude = false;
                                    container.layout();
                                });
                            }

                        }
                    } catch (Exception e) {
                        ExceptionHandler.process(e);
                    }
                    // Clearing first removes the placeholders, so a key missing from the loaded
                    // messages no longer shows its loading text.
                    returnValues.clear();
                    returnValues.putAll(P2Util.readUpdateMessages(monitor, properties));

                    Display.getDefault().asyncExec(() -> {
                        // The wizard may have been closed while loading.
                        if (container.isDisposed()) {
                            return;
                        }
                        // initialize(true) runs before updatePageStatus, so the completeness it
                        // may set for an incompatible update is then recomputed from the hook's
                        // canUpdate.
                        initialize(true);
                        changeProgressBarVisibility(parent, progressBarComposite, false);
                        container.layout();
                        updatePageStatus();
                    });

                } catch (Throwable e) {
                    // Throwable is caught, so errors as well as exceptions end here. Clearing the
                    // map makes initialize fall back to the load-failed title and hide the summary
                    // and release-note rows.
                    Display.getDefault().asyncExec(() -> {
                        if (container.isDisposed()) {
                            return;
                        }
                        pageStatus =
                                createStatus(IStatus.ERROR, Messages.getString("FeatManageUpdateWizardPage.load.failed.message"));
                        updatePageStatus();
                        // Nothing was loaded, so Finish stays off whatever the hook says.
                        setPageComplete(false);
                        returnValues.clear();
                        initialize(true);
                        container.layout();
                    });
                    // Logged from the worker thread after the UI task is posted, so the dialog
                    // update does not wait for logging.
                    ExceptionHandler.process(e);
                }
            }

        }.start();

    }

    /**
     * load=false is the placeholder pass made while building the page. load=true also chooses
     * between HTML and plain-text summary; both passes refresh the title, description, release
     * note and compatibility banner.
     */
    private void initialize(boolean load) {
        String loadFailed = Messages.getString("FeatManageUpdateWizardPage.loadFailed");
        // Without an update.name entry, for example after a failed load cleared the map, the title
        // shows the load-failed text.
        String update_name = loadFailed;
        Object update_name_obj = returnValues.get("update.name");
        if (update_name_obj != null) {
            update_name = update_name_obj.toString();
        }
        String release_note = "";
        Object release_note_obj = returnValues.get("update.release_note");
        if (release_note_obj != null) {
            release_note = release_note_obj.toString();
        }
        String summary = "";
        Object summary_obj = returnValues.get("update.new.features.summary");
        if (summary_obj != null) {
            summary = summary_obj.toString();
        }
        versionLabel.setText(update_name);
        setDescriptionText();

        if (load) {
            // summary

            boolean hideBrowser = false;
            try {
                // HTML is built from the hook's update URIs and the loaded messages. An
                // IOException falls back to the plain summary in the catch below.
                String content = SummaryHelper.getHelper().getHtmlContent(updateHook.getUpdateUris(), returnValues);

                if (!FeatManageUtils.isSupportBrowser()) {
                    boolean added = false;
                    StyleRange[] styleRanges = null;
                    int length = summary.length();
                    if (StringUtils.isNotBlank(content)) {
                        // HTML exists but cannot be shown, so a note is appended in bold on the
                        // info colour. For a summary "ABC" (length 3), the range starts at 3 and
                        // spans the four newlines plus the note.
                        summary += "\n\n\n\n" + Messages.getString("FeatManageUpdateWizardPage.browser.loadFailed");
                        StyleRange range = new StyleRange();
                        // A null device means the current display. A new font is created on each
                        // call and released when summaryText is disposed.
                        Font noteFont = new Font(null, "Arial", 9, SWT.BOLD);
                        summaryText.addDisposeListener(e -> noteFont.dispose());
                        range.font = noteFont;
                        range.start = length;
                        range.length = summary.length() - length;
                        range.background = ColorConstants.INFO_COLOR;
                        styleRanges = new StyleRange[] { range };
                        added = true;
                    }
                    summaryText.setText(summary);
                    if (added) {
                        summaryText.setStyleRanges(styleRanges);
                    }
                    hideBrowser = true;
                } else {

                    if (StringUtils.isNotBlank(content) && browser != null) {
                        browser.setText(content);// show html
                        hideBrowser = false;
                    } else { // show config
                        if (StringUtils.isNotBlank(summary)) {
                            summaryText.setText(summary);
                            hideBrowser = true;
                        }
                    }
                }
            } catch (IOException e) {
                if (StringUtils.isNotBlank(summary)) {
                    summaryText.setText(summary);
                    hideBrowser = true;
                }
                ExceptionHandler.process(e);
            }
            // When a browser exists, exactly one of the two views is visible, decided by
            // hideBrowser.
            hideControl(summaryText, !hideBrowser);
            if (browser != null) {
                hideControl(browser, hideBrowser);
            }
        }
        // The whole release-note text becomes the link. The row is shown only when
        // update.release_note.url exists, which the placeholder map lacks.
        releaseNote.setText("<a>" + release_note + "</a>");
        Object release_note_url_obj = returnValues.get("update.release_note.url");
        hideControl(moreInfoComposite, release_note_url_obj == null);

        // The summary row is hidden whenever the loaded messages have no summary entry, including
        // during the placeholder pass.
        hideControl(summaryComposite, summary_obj == null);
        boolean hasMessage = false;
        StringBuilder messages = new StringBuilder();
        // Errors come before warnings, one per line. For errors ["A"] and warnings ["B", "C"], the
        // banner reads "A\nB\nC". Any failure, including a null map, is logged, and the banner
        // then shows only what was collected.
        try {
            if (this.updateHook != null) {
                IProgressMonitor monitor = new NullProgressMonitor();
                Map<ICompatibilityPriority, List<String>> compatibilityMessages =
                        this.updateHook.getCompatibilityMessages(monitor);
                List<String> errors = compatibilityMessages.get(ICompatibilityPriority.error);
                if (errors != null && errors.size() > 0) {
                    errors.forEach(er -> {
                        if (messages.length() > 0) {
                            messages.append("\n");
                        }
                        messages.append(er);
                    });
                }

                List<String> warnings = compatibilityMessages.get(ICompatibilityPriority.warn);
                if (warnings != null && warnings.size() > 0) {
                    warnings.forEach(wr -> {
                        if (messages.length() > 0) {
                            messages.append("\n");
                        }
                        messages.append(wr);
                    });
                }
            }
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        hasMessage = messages.length() > 0;
        if (hasMessage) {
            warnIssueLabel.setText(messages.toString());
        }
        // The banner composite carries GridData, so hideControl excludes it from the grid instead
        // of only shrinking it.
        hideControl(compatiblityIssuesComp, !hasMessage);
        // Each widget's parent is laid out again so that wrapped text and changed exclude flags
        // take effect; several of these parents are the same container.
        versionLabel.getParent().layout();
        descriptionLabel.getParent().layout();
        summaryText.getParent().layout();
        if (browser != null) {
            browser.getParent().layout();
        }
        releaseNote.getParent().layout();
    }

    /**
     * For a compatible patch, the non-blank monthly description is preferred over
     * update.description. Otherwise the page is marked incomplete, the label gets the warning icon
     * and salmon background with update.warning as text, and the admin banner is hidden. Any
     * exception is logged and the label is cleared.
     */
    private void setDescriptionText() {
        String desc = ""; //$NON-NLS-1$
        try {
            if (IStudioLiteP2Core.get()
                    .isCompatibleUpdate(updateHook.getPatchProperties(new NullProgressMonitor()))) {
                Object update_description_obj = returnValues.get("update.monthly_description");
                if (update_description_obj == null || StringUtils.isBlank(update_description_obj.toString())) {
                    update_description_obj = returnValues.get("update.description");
                }

                if (update_description_obj != null) {
                    desc = update_description_obj.toString();
                }
            } else {
                this.setPageComplete(false);
                descriptionLabel.setImage(IMG_WARN);
                descriptionLabel.setBackground(COLOR_LIGHT_SALMON);
                Object update_warning_obj = returnValues.get("update.warning");
                if (update_warning_obj != null) {
                    desc = update_warning_obj.toString();
                }
                this.hideControl(adminManagedComp, true);
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        descriptionLabel.setText(desc);
    }

    @Override
    public void dispose() {
        // Only the summary title font is released here. The version font, the scaled info image
        // and the summary note font are released by dispose listeners on their widgets.
        if (font != null && !font.isDisposed()) {
            font.dispose();
        }
        super.dispose();
    }

    /**
     * Copies the first FontData of the control's current font, makes it bold at the given point
     * height, for example 14 for the title and 12 for the summary heading, and returns a new Font
     * that the caller must dispose.
     */
    public Font getControlFont(final Control control, final int height) {
        FontData newFontData = control.getFont().getFontData()[0];
        newFontData.setStyle(SWT.BOLD);
        newFontData.setHeight(height);
        return new Font(control.getShell().getDisplay(), newFontData);
    }

    /**
     * An OK status with an empty message, which setMessage turns into showing the page
     * description.
     */
    protected static IStatus createOkStatus() {
        return new Status(IStatus.OK, "org.talend.studiolite.p2.featmanage.ui", 0, "", null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected static IStatus createStatus(int severity, String message) {
        return new Status(severity, "org.talend.studiolite.p2.featmanage.ui", 0, message, null); //$NON-NLS-1$ 
    }

    /**
     * Always a one-element array. Before any load failure that element is null.
     */
    protected IStatus[] getStatuses() {
        return new IStatus[] { pageStatus };
    }

    /**
     * Null entries are skipped, so the result is null while pageStatus is unset. Otherwise the
     * highest IStatus severity wins; ERROR outranks WARNING, INFO and OK.
     */
    protected IStatus findMostSevere() {
        IStatus[] statuses = getStatuses();
        IStatus severeStatus = statuses[0];

        for (IStatus status : statuses) {
            if (status != null) {
                if (status.getSeverity() > severeStatus.getSeverity()) {
                    severeStatus = status;
                }
            }
        }
        return severeStatus;
    }

    /**
     * The message is set only when a status exists. Completeness always follows the hook's
     * canUpdate answer, or false when there is no hook.
     */
    protected void updatePageStatus() {
        IStatus status = findMostSevere();

        if (status != null) {
            setMessage(status);
        }
        if (updateHook == null) {
            setPageComplete(false);
        } else {
            setPageComplete(updateHook.canUpdate(new NullProgressMonitor()));
        }

    }

    /**
     * ERROR goes to the error line. Any other severity shows its message, or the page description
     * when the message is empty, and clears a previous error.
     */
    protected void setMessage(IStatus status) {
        if (IStatus.ERROR == status.getSeverity()) {
            setErrorMessage(status.getMessage());
        } else {
            if (StringUtils.isNotEmpty(status.getMessage())) {
                setMessage(status.getMessage(), status.getSeverity());
            } else {
                setMessage(getDescription());
            }
            setErrorMessage(null);
        }
    }

    /**
     * With GridData, the control is excluded, made invisible and its parent laid out again. With
     * FormData, only the height is set to 0 or back to default, leaving visibility and layout
     * unchanged. Controls with any other layout data are left as they are.
     */
    protected void hideControl(Control control, boolean hide) {
        Object layoutData = control.getLayoutData();
        if (layoutData instanceof GridData) {
            GridData data = (GridData) layoutData;
            data.exclude = hide;
            control.setLayoutData(data);
            control.setVisible(!hide);
            if (control.getParent() != null) {
                control.getParent().layout();
            }
        } else if (layoutData instanceof FormData) {
            FormData fd = (FormData) layoutData;
            if (hide) {
                fd.height = 0;
            } else {
                fd.height = SWT.DEFAULT;
            }
        }

    }

    public boolean performUpdate() {
        // In the background branch, a Job is scheduled and true is returned at once, before the
        // update has run.
        if (updateInBackground) {
            Job job = new Job(Messages.getString("FeatManageUpdateWizard.update.message")) { //$NON-NLS-1$

                @Override
                public IStatus run(IProgressMonitor monitor) {
                    performUpdate(monitor);
                    // The Job always reports OK, because the inner method shows its own error
                    // dialog and logs failures.
                    return Status.OK_STATUS;
                }
            };
            // Marked as a user job, so the Eclipse job framework shows its progress to the user.
            job.setUser(true);
            job.schedule();
            return true;
        } else {
            // In the foreground branch, the update runs forked and not cancelable inside the
            // wizard container. The AtomicBoolean carries the inner result out of the lambda.
            // Exceptions thrown by run itself are logged, shown in a message box, and the method
            // returns false.
            this.wizard.hideProgressBarPart(false);
            AtomicBoolean succeed = new AtomicBoolean(false);
            try {
                this.getContainer().run(true, false, monitor -> {
                    succeed.set(performUpdate(monitor));
                });
            } catch (Exception e) {
                ExceptionHandler.process(e);
                MessageBoxExceptionHandler.showMessage(e, this.getShell());
            }
            return succeed.get();
        }

    }

    /**
     * Runs on the Job thread or the container's forked thread. Without a p2 service it returns
     * false. A restart prompt is shown only in the background branch; in every other case the
     * toolbar's update highlight is cleared.
     */
    private boolean performUpdate(IProgressMonitor monitor) {
        try {
            final IStudioLiteP2Service p2Service = IStudioLiteP2Service.get();
            if (p2Service == null) {
                return false;
            }
            boolean restart = p2Service.performUpdate(monitor, updateHook);
            final IStudioLiteP2FeatManageUI fmUI = IStudioLiteP2FeatManageUI.get();
            fmUI.setRestartRequired(restart);

            if (restart && updateInBackground) {
                FeatManageUtils.askRequestRestart();
            } else {
                IFeatManageToolbarHook hook = fmUI.getFeatManageToolbarHook();

                if (hook != null) {
                    hook.highlightUpdate(false);
                }
            }
            return true;
        } catch (Exception e) {
            // The failure dialog is posted to the UI thread because this method never runs there.
            // It is built with no parent shell and the full stack trace as its detail text.
            Display.getDefault().asyncExec(() -> {
                String mainMsg = Messages.getString("FeatManageUpdateWizard.update.failureTitle") + " "
                        + Messages.getString("FeatManageUpdateWizard.update.failureMessage"); //$NON-NLS-1$
                new ErrorDialogWidthDetailArea(null, "org.talend.studiolite.p2.featmanage.ui", mainMsg, //$NON-NLS-1$
                        ExceptionUtils.getFullStackTrace(e));
            });
            ExceptionHandler.process(e);
            return false;
        }
    }
}
