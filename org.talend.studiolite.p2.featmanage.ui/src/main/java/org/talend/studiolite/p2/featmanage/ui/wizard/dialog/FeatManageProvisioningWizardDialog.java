/*
 * Dialog for the feature-management provisioning wizard. It keeps a reference to the progress
 * monitor part it creates so that callers can hide or show that part later. It also makes button
 * lookup public so that pages can relabel the dialog buttons.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.dialog;

import org.eclipse.equinox.internal.p2.ui.dialogs.ProvisioningOperationWizard;
import org.eclipse.equinox.internal.p2.ui.dialogs.ProvisioningWizardDialog;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class FeatManageProvisioningWizardDialog extends ProvisioningWizardDialog {

    private ProgressMonitorPart progressBar;

    public FeatManageProvisioningWizardDialog(Shell parent, ProvisioningOperationWizard wizard) {
        super(parent, wizard);
    }

    @Override
    public Button getButton(int id) {
        return super.getButton(id);
    }

    /**
     * Does nothing until the dialog has built its progress part. Otherwise it sets
     * GridData.exclude and lays out the parent again so the freed space is reclaimed. The cast
     * requires the part's layout data to be a GridData.
     */
    public void hideProgressBarPart(boolean hide) {
        if (progressBar != null) {
            GridData gd = (GridData) progressBar.getLayoutData();
            gd.exclude = hide;
            progressBar.getParent().layout();
        }
    }

    @Override
    protected ProgressMonitorPart createProgressMonitorPart(Composite composite, GridLayout pmlayout) {
        progressBar = super.createProgressMonitorPart(composite, pmlayout);
        return progressBar;
    }
}
