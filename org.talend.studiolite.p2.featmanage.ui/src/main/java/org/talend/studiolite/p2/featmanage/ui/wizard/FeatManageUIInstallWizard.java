/*
 * Runs the feature manager's wizard on top of p2's install wizard, in a mode fixed by whether
 * update hooks are given. With hooks, addPages puts a branch-choice page and an update page ahead
 * of the install pages. It then links the choice page to the update page and to the main page
 * built by createMainPage, which exists only once super.addPages has run. canFinish and
 * performFinish route by the current page: on the update page Finish runs the update, elsewhere
 * p2's install. The dialog set by its opener gives the pages access to its buttons and progress
 * bar.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.dialogs.ISelectableIUsPage;
import org.eclipse.equinox.internal.p2.ui.dialogs.InstallWizard;
import org.eclipse.equinox.internal.p2.ui.model.IUElementListRoot;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.ui.LoadMetadataRepositoryJob;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Button;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.service.IRemoteService;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.featmanage.ui.dialog.FeatManageProvisioningUI;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.manager.UpdateNotifierManager;
import org.talend.studiolite.p2.featmanage.ui.wizard.dialog.FeatManageProvisioningWizardDialog;
import org.talend.studiolite.p2.featmanage.ui.wizard.page.FeatManageAvailableIUsPage;
import org.talend.studiolite.p2.featmanage.ui.wizard.page.FeatManageUpdateChoiceWizardPage;
import org.talend.studiolite.p2.featmanage.ui.wizard.page.FeatManageUpdateWizardPage;

/**
 * The feature manager's wizard: p2's install wizard whose main page lists the features of the update sites by the
 * categories of category.xml. With update hooks it starts with the choice of the update branch, then either the
 * update page, whose Finish performs the update, or the install pages for the branch's sites.
 */
@SuppressWarnings("restriction")
public class FeatManageUIInstallWizard extends InstallWizard {

    /**
     * Null for a plain install; then no choice or update page exists and only the install pages
     * are shown.
     */
    private final IMultipleCheckUpdateHook updateHooks;

    private final boolean updateInBackground;

    /**
     * Set by the opener after construction; until then getButton returns null and
     * hideProgressBarPart does nothing.
     */
    private FeatManageProvisioningWizardDialog dialog;

    /**
     * Set by the caller when the wizard was opened from the update notification; it is read only
     * on cancel.
     */
    private boolean fromNotificationPopup;

    private FeatManageUpdateChoiceWizardPage choicePage;

    private FeatManageUpdateWizardPage updatePage;

    public FeatManageUIInstallWizard(FeatManageProvisioningUI ui, InstallOperation operation,
            Collection<IInstallableUnit> initialSelections, LoadMetadataRepositoryJob job, IMultipleCheckUpdateHook updateHooks,
            boolean updateInBackground) {
        super(ui, operation, initialSelections, job);
        this.updateHooks = updateHooks;
        this.updateInBackground = updateInBackground;
        if (updateHooks != null) {
            setWindowTitle(Messages.getString("FeatManageUpdateWizard.title")); //$NON-NLS-1$
        }
    }

    @Override
    protected ISelectableIUsPage createMainPage(IUElementListRoot input, Object[] selections) {
        // Stored in p2's mainPage field, which super.addPages adds as a page and which addPages
        // below hands to the choice page.
        mainPage = new FeatManageAvailableIUsPage(ui, this);
        // The page holds these selections until its control exists, then applies them to its tree.
        if (selections != null && selections.length > 0) {
            mainPage.setCheckedElements(selections);
        }
        return mainPage;
    }

    @Override
    public void addPages() {
        if (updateHooks != null) {
            choicePage = new FeatManageUpdateChoiceWizardPage(this);
            updatePage = new FeatManageUpdateWizardPage(this, updateInBackground);
            // Added before super.addPages, so the choice page is first and the wizard opens on it.
            addPage(choicePage);
            addPage(updatePage);
        }
        super.addPages();
        // The links wait until super.addPages has created mainPage through createMainPage.
        if (choicePage != null) {
            choicePage.setUpdatePage(updatePage);
            choicePage.setInstallFeaturePage(mainPage);
        }
    }

    /**
     * On the update page, Finish is ready once the update is loaded; on the install pages, once they are complete.
     */
    @Override
    public boolean canFinish() {
        IWizardPage current = getContainer().getCurrentPage();
        // On the choice page Finish is always off; on the update page it follows only that page's
        // completeness, whatever the install pages' state.
        if (updateHooks != null && (current == choicePage || current == updatePage)) {
            return current == updatePage && updatePage.isPageComplete();
        }
        // Elsewhere every page but the two update pages must be complete; without hooks both
        // fields are null, so every page counts.
        return Arrays.stream(getPages()).filter(p -> p != choicePage && p != updatePage).allMatch(IWizardPage::isPageComplete);
    }

    @Override
    public boolean performFinish() {
        // On the update page Finish performs the update instead of p2's install operation, and its
        // result decides whether the wizard closes.
        if (updatePage != null && getContainer().getCurrentPage() == updatePage) {
            return updatePage.performUpdate();
        }
        return super.performFinish();
    }

    /**
     * Cancelling an update offered by the notification while the management server manages updates stops the
     * notification popups.
     */
    @Override
    public boolean performCancel() {
        try {
            // The checks short-circuit in order: without a remote service or an open connection,
            // the p2 service is never asked. Any failure is only logged, so the cancel still goes
            // through.
            if (fromNotificationPopup && IRemoteService.get() != null && IRemoteService.get().isRemotesConnection()
                    && IStudioLiteP2Service.get().isUpdateManagedByTmc(new NullProgressMonitor())) {
                UpdateNotifierManager.getInstance().setAvoidPopup(true);
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        return super.performCancel();
    }

    public IMultipleCheckUpdateHook getUpdateHooks() {
        return updateHooks;
    }

    public void setDialog(FeatManageProvisioningWizardDialog dialog) {
        this.dialog = dialog;
    }

    public void setFromNotificationPopup(boolean fromNotificationPopup) {
        this.fromNotificationPopup = fromNotificationPopup;
    }

    /**
     * Null until the dialog is set.
     */
    public Button getButton(int id) {
        return dialog == null ? null : dialog.getButton(id);
    }

    public void hideProgressBarPart(boolean hide) {
        if (dialog != null) {
            dialog.hideProgressBarPart(hide);
        }
    }
}
