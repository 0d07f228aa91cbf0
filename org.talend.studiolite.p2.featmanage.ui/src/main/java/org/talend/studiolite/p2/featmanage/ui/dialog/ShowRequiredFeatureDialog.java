/*
 * Shows the features a project needs, lets the user pick which ones to record, and then restarts
 * the studio. The constructor runs an update check for all branches in a progress dialog and
 * records three things: whether the check finished without error, whether a maintenance or main
 * patch is pending, and that patch's name. The dialog area uses those fields to choose an icon, a
 * message and an optional note. It then builds a checkbox tree from the ids in needToActive and
 * needToInstall, with each check state worked out from membership in that id set. OK adds the
 * checked features to the project's required-features model, saves it in a repository work unit,
 * writes exit data for the next launch and restarts the workbench.
 */
package org.talend.studiolite.p2.featmanage.ui.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.RequiredCapability;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.internal.p2.ui.dialogs.AvailableIUGroup;
import org.eclipse.equinox.internal.p2.ui.model.AvailableIUElement;
import org.eclipse.equinox.internal.p2.ui.query.IUViewQueryContext;
import org.eclipse.equinox.internal.p2.ui.viewers.IUColumnConfig;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.ui.runtime.image.EImage;
import org.talend.commons.ui.runtime.image.ImageProvider;
import org.talend.commons.utils.system.EclipseCommandLine;
import org.talend.core.runtime.CoreRuntimePlugin;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.repository.ProjectManager;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.repository.model.IProxyRepositoryFactory;
import org.talend.repository.ui.dialog.AProgressMonitorDialogWithCancel;
import org.talend.studiolite.p2.api.EclipseCommandLineUtils;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.InternalCheckUpdateHook;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.UpdateCheckResult;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageCategoryElement;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageMetadataRepositories;

public class ShowRequiredFeatureDialog extends Dialog {

    private static final Logger log = Logger.getLogger(ShowRequiredFeatureDialog.class);

    /**
     * Only the ids of these units are used; they are merged with needToInstall into one set in
     * createForm.
     */
    private Set<IStudioLiteP2Service.IInstallableUnitInfo> needToActive;

    private Set<IStudioLiteP2Service.IInstallableUnitInfo> needToInstall;

    /**
     * Set by checkUpdateInfo while the constructor runs, so it is ready before createDialogArea
     * decides whether to add the note row.
     */
    private boolean hasUpdate = false;

    /**
     * Stays null if checkUpdateInfo never ran, becomes "" once it runs, and takes the "patch.name"
     * property only when the chosen hook reports an update.
     */
    private String patchName = null;

    /**
     * Assigned in createForm and read later by updateButtonStatus and okPressed.
     */
    private FeatManageAvailableIUGroup treeForm;

    /**
     * Memoizes, per category element, the set of feature ids found under it. Entries are never
     * cleared, so each category is resolved at most once for the life of the dialog.
     */
    private Map<Object, Object> cacheMap = new HashMap<>();

    /**
     * True only when the constructor's check task ended with no exception, whether caught directly
     * or reported by the progress dialog. It selects the warning or error layout and gates the OK
     * button.
     */
    private boolean canConnectUpdateSite;

    /**
     * The value "create" switches the title and messages to their create variants; any other
     * value, including null, keeps the defaults.
     */
    private String operationType;

    public ShowRequiredFeatureDialog(Shell parentShell, Set<IStudioLiteP2Service.IInstallableUnitInfo> needToActive,
            Set<IStudioLiteP2Service.IInstallableUnitInfo> needToInstall, String operationType) {
        super(parentShell);
        this.needToActive = needToActive;
        this.needToInstall = needToInstall;
        this.operationType = operationType;
        AProgressMonitorDialogWithCancel<Boolean> dialogWithCancel = new AProgressMonitorDialogWithCancel<Boolean>(getShell()) {

            @Override
            protected Boolean runWithCancel(IProgressMonitor monitor) throws Throwable {
                // Two units of work are declared for the progress monitor.
                monitor.beginTask(Messages.getString("ShowRequiredFeatureDialog.taskCheckingUpdate"), 2);
                IMultipleCheckUpdateHook update = IStudioLiteP2Update.get().checkUpdateForAllBranches(monitor, true);
                // With no hook result, hasUpdate stays false and patchName stays null, so no note
                // row is shown.
                if (update != null) {
                    checkUpdateInfo(monitor, update);
                }

                return true;
            }

        };
        String executingMessage = Messages.getString("ShowRequiredFeatureDialog.taskCheckingUpdate");
        String waitingFinishMessage = Messages.getString("ShowRequiredFeatureDialog.taskCheckingUpdate");

        try {

            dialogWithCancel.run(executingMessage, waitingFinishMessage, true, -1);
            // The progress dialog keeps the task's exception instead of throwing it, so it is
            // rethrown here to reach the same catch as a direct failure.
            Throwable executeException = dialogWithCancel.getExecuteException();
            if (executeException != null) {
                throw executeException;
            }
            canConnectUpdateSite = true;
        } catch (Throwable ex) {
            canConnectUpdateSite = false;
            ExceptionHandler.process(ex);
        }

    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        // Two columns: the icon on the left and the message on the right. Later rows set
        // horizontalSpan 2 so they take the full width.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        composite.setLayout(gridLayout);
        // icon
        CLabel warningImage = new CLabel(composite, SWT.NONE);
        // tip
        Link infoLabel = new Link(composite, SWT.WRAP);
        Image image = null;
        String info = null;
        if (canConnectUpdateSite) {
            image = ImageProvider.getImage(EImage.WARNING_ICON);
            info = Messages.getString("ShowRequiredFeatureDialog.info");
            if ("create".equals(operationType)) {
                info = Messages.getString("ShowRequiredFeatureDialog.infoCreate");
            }

        } else {
            image = ImageProvider.getImage(EImage.ERROR_ICON);
            // The learn-more text is wrapped in anchor tags so the Link widget shows it as a
            // clickable part of the message.
            info = Messages.getString("ShowRequiredFeatureDialog.info.err", "<a>"
                    + Messages.getString("ShowRequiredFeatureDialog.info.err.learnmore") + "</a>");
            if ("create".equals(operationType)) {
                info = Messages.getString(
                        "ShowRequiredFeatureDialog.info.errCreate",
                        "<a>" + Messages.getString("ShowRequiredFeatureDialog.info.err.learnmoreView") + "</a>");
            }

            // The listener is only added in the error case. Any click on the link opens the
            // learn-more address, even in the create variant whose link text differs.
            infoLabel.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    Program.launch(Messages.getString("ShowRequiredFeatureDialog.info.err.learnmore.link"));
                }

            });
        }
        warningImage.setImage(image);
        warningImage.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        infoLabel.setText(info);
        infoLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false));

        if (hasUpdate) {
            Label noteLabel = new Label(composite, SWT.WRAP);
            noteLabel.setText(Messages.getString("ShowRequiredFeatureDialog.noteInfo", patchName));
            GridData noteLabelData = new GridData(GridData.BEGINNING, GridData.BEGINNING, true, false);
            noteLabelData.horizontalSpan = 2;
            noteLabel.setLayoutData(noteLabelData);
        }

        Composite formComposite = new Composite(composite, SWT.NONE);
        GridData formCompositeData = new GridData(GridData.FILL, GridData.FILL, true, true);
        formCompositeData.horizontalSpan = 2;
        formComposite.setLayout(new GridLayout());
        formComposite.setLayoutData(formCompositeData);
        // If the form fails to build, the error is reported and the dialog still opens, with an
        // empty form area under the message.
        try {
            createForm(formComposite);
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }

        Dialog.applyDialogFont(composite);

        return composite;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("ShowRequiredFeatureDialog.title"));
        // The generic title is set first and then replaced for the create operation.
        if ("create".equals(operationType)) {
            newShell.setText(Messages.getString("ShowRequiredFeatureDialog.titleCreate"));
        }
    }

    @Override
    protected int getShellStyle() {
        return super.getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(800, 700);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is labelled as a restart. At first its state depends only on canConnectUpdateSite;
        // the count of checked leaves is only taken into account after the first check-state
        // event.
        Button okBtn = createButton(parent, OK, Messages.getString("ShowRequiredFeatureDialog.restartButton"), true);
        okBtn.setEnabled(isOkBtnEnable());
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    private FeatManageAvailableIUGroup createForm(Composite parent) throws Exception {
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        ProvisioningSession session = p2.getSession();
        // Installed features must stay visible, because required features that are already
        // installed still belong in the list.
        Policy policy = new Policy();
        // Do not hide installed element
        policy.setHideAlreadyInstalled(false);
        FeatManageProvisioningUI ui = new FeatManageProvisioningUI(session, p2.getDefaultProfileId(), policy);
        IUViewQueryContext queryContext = ProvUI.getQueryContext(ui.getPolicy());
        // make sure to pre-recover default profile id
        p2.getDefaultProfile(new NullProgressMonitor());
        String profileId = p2.getDefaultProfileId();
        queryContext.setInstalledProfileId(profileId);

        // Union of both sets by id, so a feature that appears in both sets is listed once.
        final Set<String> allRequiredFeatures = new HashSet<>();
        for (IStudioLiteP2Service.IInstallableUnitInfo info : needToActive) {
            allRequiredFeatures.add(info.getId());
        }
        for (IStudioLiteP2Service.IInstallableUnitInfo info : needToInstall) {
            allRequiredFeatures.add(info.getId());
        }
        IUColumnConfig nameColumn = new IUColumnConfig(ProvUIMessages.ProvUI_NameColumnTitle,
                IUColumnConfig.COLUMN_NAME, 75);
        treeForm = new FeatManageAvailableIUGroup(ui, parent, JFaceResources.getDialogFont(), queryContext,
                new IUColumnConfig[] { nameColumn }, AvailableIUGroup.AVAILABLE_ALL) {

            // Roots come from the feature manager, limited to the required ids. On failure the
            // error is reported and an empty list is returned, which leaves the tree empty.
            @Override
            protected List<Object> getCustomRootElements(IProgressMonitor monitor, FeatManageMetadataRepositories metadataRepositories,
                    Object parent) {
                try {
                    return new LinkedList<>(IStudioLiteP2FeatManage.get().getFeatures(monitor, allRequiredFeatures));
                } catch (Exception e) {
                    ExceptionHandler.process(e);
                }
                return Collections.EMPTY_LIST;
            }

        };

        // Pass-through filter: every element the group provides is kept.
        treeForm.setTreeFilter(new IFilter() {

            @Override
            public Collection<Object> filter(Collection<Object> original, Map<String, Object> params) {
                return original;
            }

        });
        // Check state is derived, not stored. Each time the viewer asks, it is recomputed from
        // allRequiredFeatures, so a user's click does not change what is shown as checked.
        treeForm.getCheckboxTreeViewer().setCheckStateProvider(new ICheckStateProvider() {

            // isChecked is true for ALL_CHECKED and PART_CHECKED, and isGrayed is true only for
            // PART_CHECKED, so a partly covered category shows as a gray check.
            private static final int ALL_CHECKED = 0;

            private static final int PART_CHECKED = 1;

            private static final int NO_CHECKED = 2;

            @Override
            public boolean isGrayed(Object element) {
                int checkedState = getCheckedState(element);
                if (checkedState == PART_CHECKED) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean isChecked(Object element) {
                int checkedState = getCheckedState(element);
                if (checkedState != NO_CHECKED) {
                    return true;
                }
                return false;
            }

            // Example: a category whose ids are {a,b,c}, with required ids {a,c,x}. The
            // intersection is {a,c}, size 2 against 3, so the result is PART_CHECKED. A category
            // with no ids has sizes 0 and 0, which is tested before isEmpty, so it returns
            // ALL_CHECKED.
            private int getCheckedState(Object element) {
                if (element instanceof FeatManageCategoryElement) {
                    Collection<String> reqs = retrieveAllChildren(element);
                    Collection<String> copiedReqs = new HashSet<>(reqs);
                    copiedReqs.retainAll(allRequiredFeatures);
                    if (reqs.size() == copiedReqs.size()) {
                        return ALL_CHECKED;
                    } else if (copiedReqs.isEmpty()) {
                        return NO_CHECKED;
                    } else {
                        return PART_CHECKED;
                    }
                } else if (element instanceof IInstallableUnit) {
                    if (allRequiredFeatures.contains(((IInstallableUnit) element).getId())) {
                        return ALL_CHECKED;
                    }
                } else if (element instanceof AvailableIUElement) {
                    if (allRequiredFeatures.contains(((AvailableIUElement) element).getIU().getId())) {
                        return ALL_CHECKED;
                    }
                }
                return NO_CHECKED;
            }

        });
        // Every check change re-evaluates the OK button.
        treeForm.getCheckboxTreeViewer().addCheckStateListener(event -> {
            updateButtonStatus();
        });

        // The required ids are handed to the group before the filter is set and the view state is
        // refreshed.
        treeForm.setAvailableIUs(allRequiredFeatures);
        treeForm.setRepositoryFilter(AvailableIUGroup.AVAILABLE_ALL, null);
        treeForm.updateAvailableViewState();

        return treeForm;
    }

    /**
     * Connection failure always disables OK. Otherwise OK needs at least one checked leaf IU.
     */
    private void updateButtonStatus() {
        if (!isOkBtnEnable()) {
            getButton(OK).setEnabled(false);
        } else {
            int count = treeForm.getCheckedLeafIUs().length;
            if (count > 0) {
                getButton(OK).setEnabled(true);
            } else {
                getButton(OK).setEnabled(false);
            }
        }
    }

    private boolean isOkBtnEnable() {
        return canConnectUpdateSite;
    }

    /**
     * For a category, returns the latest IU ids matching each requirement's name in the cached p2
     * metadata, plus the ids of all cached children, gathered recursively. For an
     * AvailableIUElement it returns that IU's id, and for anything else an empty set. The result
     * is a fresh set, so callers cannot change the cached one.
     */
    private Collection<String> retrieveAllChildren(Object element) {
        Collection<String> allChildren = new HashSet<>();
        if (element instanceof FeatManageCategoryElement) {
            Collection<String> reqs = (Collection<String>) cacheMap.get(element);
            if (reqs == null) {
                reqs = new HashSet<>();
                cacheMap.put(element, reqs); // in case of dead loop
                Collection<IRequirement> requirements = ((FeatManageCategoryElement) element).getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    IProgressMonitor monitor = new NullProgressMonitor();
                    for (IRequirement req : requirements) {
                        try {
                            // One latest-version query per requirement name, run against the
                            // metadata cached by the feature-manage UI.
                            IQuery<IInstallableUnit> q = QueryUtil
                                    .createLatestQuery(QueryUtil.createIUQuery(RequiredCapability.extractName(req.getMatches())));
                            Collection<IInstallableUnit> allIUs = P2Util.retrieveAllFeatIUs(monitor,
                                    IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(monitor), q);
                            if (allIUs != null) {
                                reqs.addAll(allIUs.stream().map(iu -> iu.getId()).collect(Collectors.toSet()));
                            }
                        } catch (Exception e) {
                            ExceptionHandler.process(e);
                        }
                    }
                }

                // Only children already cached on the element are visited; with none, the set
                // holds just the requirement ids.
                Object[] cachedChildren = ((FeatManageCategoryElement) element).getCachedChildren();
                if (cachedChildren != null && cachedChildren.length > 0) {
                    for (Object child : cachedChildren) {
                        reqs.addAll(retrieveAllChildren(child));
                    }
                }
            }
            allChildren.addAll(reqs);
        } else if (element instanceof AvailableIUElement) {
            allChildren.add(((AvailableIUElement) element).getIU().getId());
        }
        return allChildren;
    }

    @Override
    protected void okPressed() {
        AProgressMonitorDialogWithCancel<Boolean> dialogWithCancel = new AProgressMonitorDialogWithCancel<Boolean>(getShell()) {

            @Override
            protected Boolean runWithCancel(IProgressMonitor monitor) throws Throwable {
                // A non-blank message from evaluating the latest update properties aborts the
                // save. The error box is posted with asyncExec, so the task returns false without
                // waiting for it to close.
                String errorMessage = UpdateCheckResult
                        .evaluate(IStudioLiteP2Update.get().getLatestUpdateProps(monitor, true)).getMessage();
                if (StringUtils.isNotBlank(errorMessage)) {
                    Display.getDefault().asyncExec(
                            () -> MessageDialog.openError(getShell(), Messages.getString("ShowRequiredFeatureDialog.errorTitle"),
                                    errorMessage));
                    return false;
                }
                // The model is loaded from the current project's settings file, and the checked
                // features are appended to it.
                RequiredFeaturesModel mainModel = RequiredFeaturesModel
                        .loadRequiredFeaturesModel(monitor, ProjectManager.getInstance().getCurrentProject(),
                                P2Util.getSettingsFilePath());
                if (monitor.isCanceled()) {
                    return false;
                }
                Collection<InstallableUnitInfo> selectedFeatures = new ArrayList<>();
                // The tree widget is read through the display with syncExec, so selectedFeatures
                // is filled before the next line runs.
                Display.getDefault().syncExec(() -> {
                    Collection<IInstallableUnit> selectedIUs = Arrays.asList(treeForm.getCheckedLeafIUs());
                    selectedFeatures.addAll(P2Util.convertIU(selectedIUs));
                });
                if (monitor.isCanceled()) {
                    return false;
                }
                // With nothing checked, the model is not saved, but the task still returns true
                // and the workbench restarts. A failed save ends the task with its exception.
                Exception[] saveError = new Exception[1];
                if (selectedFeatures.size() > 0) {
                    for (InstallableUnitInfo info : selectedFeatures) {
                        mainModel.getRequiredInstallableUnits().add(info);
                    }
                    RepositoryWorkUnit repositoryWorkUnit = new RepositoryWorkUnit(
                            ProjectManager.getInstance().getCurrentProject(), "Add required features for import operation") {

                        @Override
                        public void run() throws PersistenceException, LoginException {
                            try {
                                mainModel.save(monitor, ProjectManager.getInstance().getCurrentProject(),
                                        P2Util.getSettingsFilePath());
                            } catch (Exception e) {
                                saveError[0] = e;
                            }
                        }
                    };
                    // The save runs inside the work unit executed by the proxy repository factory;
                    // only an exception from the save itself is collected here.
                    IProxyRepositoryFactory factory = CoreRuntimePlugin.getInstance().getProxyRepositoryFactory();
                    factory.executeRepositoryWorkUnit(repositoryWorkUnit);
                }
                if (saveError[0] != null) {
                    throw saveError[0];
                }
                return true;
            }
        };
        String executingMessage = Messages.getString("ShowRequiredFeatureDialog_ProgressDialog_ExecutingMessage");
        String waitingFinishMessage = Messages.getString("ShowRequiredFeatureDialog_ProgressDialog_WaitingApplyRequiredFeature");

        try {

            dialogWithCancel.run(executingMessage, waitingFinishMessage, true, -1);
            // If the task failed, the user cancels or the task returns false, okPressed returns
            // without restarting. A failure is logged.
            Throwable executeException = dialogWithCancel.getExecuteException();
            if (executeException != null) {
                // Wrapped so a Throwable from the task is handled by the same Exception catch as
                // other failures.
                throw new Exception(executeException);
            }
            if (dialogWithCancel.isUserCanncelled() || !dialogWithCancel.getExecuteResult()) {
                return;
            }
        } catch (Exception ex) {
            ExceptionHandler.process(ex);
            return;
        }
        // Reached only when the task completed, was not cancelled and returned true.
        restart();
    }

    private void restart() {
        // Only done when the built-in JRE preference is on; otherwise the current exit data is
        // kept and the flags below are added to it.
        if (P2Util.getApiPref().getBoolean("pref.useBuiltinJre", false)) {
            String vmPath = EclipseCommandLineUtils.getEclipseCommandParamValue("-vm");
            if (StringUtils.isNotBlank(vmPath)) {
                // reset the exit data to a clean base: the vm path, followed by the vm arguments if any
                String vmArgs = System.getProperty("eclipse.vmargs");

                // Example: vmPath "jre/bin/java" and vmArgs "-Xmx2g" give "jre/bin/java\n-Xmx2g";
                // with blank vmArgs the value is just the path.
                String cleanExitData = vmPath + (StringUtils.isNotBlank(vmArgs)? "\n"+vmArgs : "");

                // Replaces the whole exit data property, so the commands added below are written
                // on top of this base.
                System.setProperty("eclipse.exitdata", cleanExitData);
                log.info("[ShowRequiredFeatureDialog.restart] Reset exit data to clean base (vmPath + eclipse.vmargs)");
            } else {
                log.warn("[ShowRequiredFeatureDialog.restart] vmPath from eclipse.commands is blank, skipping exit data reset");
            }

        }
        // These entries make the next launch continue the logon without the login dialog; remote
        // projects also get their main branch added with -branch.
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueLogon", Boolean.TRUE.toString(), false);
        EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("--disableLoginDialog", null, false, true);
        if (!ProjectManager.getInstance().getCurrentProject().isLocal()) {
            EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-branch",
                    ProjectManager.getInstance().getMainProjectBranch(ProjectManager.getInstance().getCurrentProject()), false);
        }

        PlatformUI.getWorkbench().restart();
    }

    /**
     * Prefers the "maintenance" hook, but drops it when its patch properties are judged
     * incompatible, and then falls back to the "main" hook. If that evaluation throws, the error
     * is reported and the maintenance hook is kept. It fills hasUpdate and patchName for
     * createDialogArea.
     */
    public void checkUpdateInfo(IProgressMonitor monitor, IMultipleCheckUpdateHook update) throws Exception {
        // Reset so that a check with no hook or no update leaves an empty name rather than null.
        patchName = "";
        Map<String, InternalCheckUpdateHook> hooks = update.getHooks();
        InternalCheckUpdateHook hook = hooks.get("maintenance");

        if (hook != null) {
            try {
                if (UpdateCheckResult.evaluate(hook.getPatchProperties(monitor)).incompatible()) {
                    hook = null;
                }
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }
        if (hook == null) {
            // if there is not maintenance hook, try to use main hook
            hook = hooks.get("main");
        }
        if (hook != null) {
            // Patch properties are read a second time here, only when the chosen hook reports an
            // update; an exception from this call ends the method.
            hasUpdate = hook.hasUpdate();
            if (hasUpdate) {
                Properties properties = hook.getPatchProperties(monitor);
                if (properties != null) {
                    patchName = properties.getProperty("patch.name");
                }
            }
        }
    }
}
