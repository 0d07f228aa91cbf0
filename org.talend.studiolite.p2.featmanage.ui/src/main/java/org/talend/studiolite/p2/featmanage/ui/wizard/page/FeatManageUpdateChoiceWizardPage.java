/*
 * Wizard page where the user picks one of two branch groups in a PatchBranchOptionForm. Next is
 * enabled once a group is selected. getNextPage then takes the wizard's update hook stored under
 * "main" or "maintenance". If that hook reports no update, it goes to the install-feature page
 * with the hook's update URIs; otherwise it hands the hook to the update page, running a fresh
 * check when no hook exists. setUpdatePage and setInstallFeaturePage have to be called before Next
 * is pressed.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.page;

import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.wizard.FeatManageUIInstallWizard;

public class FeatManageUpdateChoiceWizardPage extends WizardPage {

    /**
     * Created in createControl. canFlipToNextPage, getNextPage and setVisible all read it, so they
     * need the control to exist first.
     */
    private PatchBranchOptionForm optionForm;

    private FeatManageUIInstallWizard wizard;

    private FeatManageUpdateWizardPage updatePage;

    /**
     * Must be a FeatManageAvailableIUsPage, because getNextPage casts it to that type when the
     * chosen branch has no update.
     */
    private IWizardPage installFeaturePage;

    public FeatManageUpdateChoiceWizardPage(FeatManageUIInstallWizard wizard) {
        super("UpdateChoicePage"); //$NON-NLS-1$
        this.wizard = wizard;
        setTitle(Messages.getString("FeatManageUpdateChoiceWizardPage.title")); //$NON-NLS-1$
    }

    public void setUpdatePage(FeatManageUpdateWizardPage updatePage) {
        this.updatePage = updatePage;
    }

    public void setInstallFeaturePage(IWizardPage installFeaturePage) {
        this.installFeaturePage = installFeaturePage;
    }

    @Override
    public boolean isPageComplete() {
        // The page counts as complete only while another page is showing, so the container sees it
        // as incomplete while the user is still choosing.
        if (this.getContainer().getCurrentPage() != this) {
            return true;
        }

        return false;
    }

    public boolean canFlipToNextPage() {
        boolean result = true;
        // Next stays disabled until one of the two groups is selected. The selection listeners
        // call updateButtons, so this is checked again on each choice.
        if (!optionForm.getMainGroup().isGroupRadioSelected() && !optionForm.getMaintenanceGroup().isGroupRadioSelected()) {
            result = false;
        }

        return result;
    }

    @Override
    public IWizardPage getNextPage() {
        IMultipleCheckUpdateHook multiUpdateHook = wizard.getUpdateHooks();
        Map<String, InternalCheckUpdateHook> hooks = multiUpdateHook.getHooks();
        InternalCheckUpdateHook hook = null;

        // Any state other than the main group being selected picks the maintenance hook. Because
        // canFlipToNextPage requires a selection, in practice that means the maintenance group.
        if (optionForm.getMainGroup().isGroupRadioSelected()) {
            hook = hooks.get("main"); //$NON-NLS-1$
        } else {
            hook = hooks.get("maintenance"); //$NON-NLS-1$
        }

        // No update available: go on to the feature install page
        if (hook != null && !hook.hasUpdate()) {
            ((FeatManageAvailableIUsPage) this.installFeaturePage).setP2Uris(hook.getUpdateUris());
            return installFeaturePage;
        }
        // No hook is registered for the chosen key, so a fresh check runs here without progress
        // reporting. Any exception, including a failed cast of the result, is only reported, so
        // hook can still be null when it is handed to the update page.
        if (hook == null) {
            try {
                hook = (InternalCheckUpdateHook) IStudioLiteP2Update.get().checkForUpdate(new NullProgressMonitor(), false);
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
        updatePage.setUpdateHook(hook);
        return updatePage;
    }

    @Override
    public void createControl(final Composite parent) {
        // container composite
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        FillLayout fillLayout = new FillLayout();
        fillLayout.marginWidth = 10;
        panel.setLayout(fillLayout);
        optionForm = new PatchBranchOptionForm(panel, SWT.NONE);
        optionForm.setOnMainBranchSelectedListener(() -> {
            onJava17Selected();
            return null;
        });
        optionForm.setOnMaintenanceBranchSelectedListener(() -> {
            onJava8Selected();
            return null;
        });
        setControl(panel);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Runs on hide as well as on show. The progress-bar and button-label changes below run
        // only when the page becomes visible.
        optionForm.forceFocus();
        if (visible) {
            this.wizard.hideProgressBarPart(true);

            Button finishButton = this.wizard.getButton(IDialogConstants.FINISH_ID);
            if (finishButton != null) {
                finishButton.setText(Messages.getString("FeatManageUpdateWizardDialog.button.update")); //$NON-NLS-1$
            }

            Button cancelButton = this.wizard.getButton(IDialogConstants.CANCEL_ID);
            if (cancelButton != null) {
                cancelButton.setText(Messages.getString("FeatManageUpdateWizardDialog.button.cancel")); //$NON-NLS-1$

            }
        }
    }

    private void onJava8Selected() {
        getContainer().updateButtons();
    }

    private void onJava17Selected() {
        getContainer().updateButtons();
    }
}
