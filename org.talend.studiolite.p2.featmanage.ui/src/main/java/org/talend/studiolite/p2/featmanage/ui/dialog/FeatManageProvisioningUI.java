package org.talend.studiolite.p2.featmanage.ui.dialog;

import java.util.Collection;

import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RemediationOperation;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.LoadMetadataRepositoryJob;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.featmanage.ui.wizard.FeatManageUIInstallWizard;
import org.talend.studiolite.p2.featmanage.ui.wizard.dialog.FeatManageProvisioningWizardDialog;
import org.talend.studiolite.p2.featmanage.ui.wizard.page.StudioMetadataRepositoryManager;

/**
 * The p2 UI of the feature manager, on the session and default profile of the p2 core service. Its install wizard is
 * the feature manager's; its metadata repository manager is the agent's until cleared, then one of its own that
 * knows only the repositories the wizard loads into it.
 */
@SuppressWarnings("restriction")
public class FeatManageProvisioningUI extends ProvisioningUI {

    private IMetadataRepositoryManager metadataRepositoryManager;

    public FeatManageProvisioningUI(ProvisioningSession session, String profileId, Policy policy) {
        super(session, profileId, policy);
    }

    /**
     * @return a UI on the core service's session and default profile; the studio manages the update sites, so they
     *         are not shown to the user
     */
    public static FeatManageProvisioningUI getDefaultUI() {
        try {
            IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
            Policy policy = new Policy();
            policy.setRepositoriesVisible(false);
            return new FeatManageProvisioningUI(p2.getSession(), p2.getDefaultProfileId(), policy);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int openInstallWizard(Collection<IInstallableUnit> initialSelections, InstallOperation operation,
            RemediationOperation remediationOperation, LoadMetadataRepositoryJob job) {
        if (operation != null) {
            return super.openInstallWizard(initialSelections, operation, remediationOperation, job);
        }
        FeatManageUIInstallWizard wizard = new FeatManageUIInstallWizard(this, null, initialSelections, job, null, true);
        FeatManageProvisioningWizardDialog dialog = new FeatManageProvisioningWizardDialog(ProvUI.getDefaultParentShell(),
                wizard);
        wizard.setDialog(dialog);
        return dialog.open();
    }

    /**
     * Starts a metadata repository manager of this UI's own, which knows no repository yet.
     */
    public void clearMetadataRepositoryManager() {
        metadataRepositoryManager = new StudioMetadataRepositoryManager(getSession().getProvisioningAgent());
    }

    public IMetadataRepositoryManager getMetadataRepositoryManager() {
        if (metadataRepositoryManager == null) {
            return ProvUI.getMetadataRepositoryManager(getSession());
        }
        return metadataRepositoryManager;
    }
}
