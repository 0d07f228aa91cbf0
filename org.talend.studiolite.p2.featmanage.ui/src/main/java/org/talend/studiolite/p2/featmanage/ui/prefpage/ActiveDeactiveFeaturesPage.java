/*
 * Shows a project settings page where the user turns on or off, for the current project, the
 * feature groups installed in the default p2 profile, and saves the chosen set in the project's
 * required-features model. createForm caches every profile IU by id and builds a checkbox tree of
 * group IUs. initForm seeds the checked state from the saved model and installs a check listener.
 * When the user unchecks something, validateDependentFeatures finds still-checked features that
 * depend on it, and FeatureNode rebuilds and re-checks those parts of the tree. performOk and
 * apply write the checked leaf IUs back and offer a restart when the saved set changed.
 */
package org.talend.studiolite.p2.featmanage.ui.prefpage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.metadata.RequiredCapability;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.internal.p2.ui.dialogs.AvailableIUGroup;
import org.eclipse.equinox.internal.p2.ui.model.AvailableIUElement;
import org.eclipse.equinox.internal.p2.ui.query.IUViewQueryContext;
import org.eclipse.equinox.internal.p2.ui.viewers.IUColumnConfig;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;
import org.talend.commons.exception.ResourceNotFoundException;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.core.model.general.Project;
import org.talend.repository.ProjectManager;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.repository.model.IProxyRepositoryService;
import org.talend.repository.preference.ProjectSettingPage;
import org.talend.repository.ui.dialog.ProjectSettingsPreferenceDialog;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;
import org.talend.studiolite.p2.api.model.RequiredFeaturesModel;
import org.talend.studiolite.p2.featmanage.ui.dialog.FeatManageAvailableIUGroup;
import org.talend.studiolite.p2.featmanage.ui.dialog.FeatManageProvisioningUI;
import org.talend.studiolite.p2.featmanage.ui.dialog.IFilter;
import org.talend.studiolite.p2.featmanage.ui.handler.ShowFeatManageUIWizardHandler;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageCategoryElement;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageMetadataRepositories;

/**
 * Project settings page with no Restore Defaults or Apply buttons, so the selection is written
 * only through performOk. Fields filled by createForm (form, defaultProfile, cachedAllIUs) must be
 * set before the check provider, the listener or performOk use them.
 */
public class ActiveDeactiveFeaturesPage extends ProjectSettingPage {

	/**
	 * Check state of a FeatureNode: CHECKED and GRAYED are pushed to the viewer by
	 * updateTreeViewer, while UNCHECKED nodes are left as they are.
	 */
	enum NodeState {
		UNCHECKED, CHECKED, GRAYED
	};

    private static final Logger log = Logger.getLogger(ActiveDeactiveFeaturesPage.class);

    /**
     * Checkbox tree of feature groups; stays null if createContents fails before createForm
     * returns, which performOk checks for.
     */
    private FeatManageAvailableIUGroup form;

    private Button openFeatManage;
    
    /**
     * Default p2 profile, queried by retrieveAllChildren to resolve category requirements to IUs.
     */
    private IProfile defaultProfile;
    
    /**
     * Per-category cache of the IU ids reachable below it, keyed by the category element and
     * filled lazily by retrieveAllChildren.
     */
    private Map<Object,Object> cacheMap = new HashMap<>();
    
    /**
     * Every IU of the default profile, keyed by id; P2Util.retrieveAllFeatIUs expands feature ids
     * against this map.
     */
    private Map<String, IInstallableUnit> cachedAllIUs = new HashMap<>();

    public ActiveDeactiveFeaturesPage() {
        super();
        
        // Hides the Restore Defaults and Apply buttons, so OK is the only way to save.
        noDefaultAndApplyButton();
    }

    @Override
    public void refresh() {
        // not required
    }

    /**
     * Builds a form layout with title, description, the tree panel, and a button that leaves the
     * dialog for the feature manager wizard. Any exception is handed to ExceptionHandler, and the
     * parent is still returned, so the page opens even if it is empty.
     */
    @Override
    protected Control createContents(Composite parent) {
        try {
            Composite panel = new Composite(parent, SWT.NONE);
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
            panel.setLayoutData(gd);

            FormLayout formLayout = new FormLayout();
            formLayout.marginWidth = 5;
            formLayout.marginHeight = 5;

            panel.setLayout(formLayout);

            Label title = new Label(panel, SWT.NONE);
            title.setText(Messages.getString("ActiveDeactiveFeaturesPage.title")); //$NON-NLS-1$
            title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            Label desc = new Label(panel, SWT.NONE);
            desc.setText(Messages.getString("ActiveDeactiveFeaturesPage.desc")); //$NON-NLS-1$

            Composite formPanel = new Composite(panel, SWT.NONE);
            formPanel.setLayout(new GridLayout());

            form = createForm(formPanel);

            Label instMoreFeat = new Label(panel, SWT.NONE);
            instMoreFeat.setText(Messages.getString("ActiveDeactiveFeaturesPage.instMoreFeat.label")); //$NON-NLS-1$
            instMoreFeat.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

            openFeatManage = new Button(panel, SWT.NONE);
            openFeatManage.setText(Messages.getString("ActiveDeactiveFeaturesPage.instMoreFeat.btn")); //$NON-NLS-1$
            openFeatManage.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Unsaved check changes would be lost when the dialog closes, so the user must
                    // confirm first; cancelling the confirmation keeps the page open.
                    if (isModified()) {
                        boolean drop = MessageDialog
                                .openConfirm(
                                        DisplayUtils.getDefaultShell(),
                                        Messages.getString("ActiveDeactiveFeaturesPage.diag.dropChanges.title"), Messages.getString("ActiveDeactiveFeaturesPage.diag.dropChanges.desc")); //$NON-NLS-1$ //$NON-NLS-2$
                        if (!drop) {
                            return;
                        }
                    }

                    IPreferencePageContainer container = getContainer();
                    // The settings dialog is cancelled before the wizard opens, so no pending
                    // changes from this page are saved.
                    if (container instanceof ProjectSettingsPreferenceDialog) {
                        ((ProjectSettingsPreferenceDialog) container).exeCancelPressed();
                    }
                    try {
                        // The handler is run with a null event; a failure is only logged.
                        new ShowFeatManageUIWizardHandler().execute(null);
                    } catch (ExecutionException e1) {
                        log.error(e1, e1);
                    }
                }
            });

            // layout
            FormData fd = new FormData();
            fd.top = new FormAttachment(0);
            fd.left = new FormAttachment(0);
            fd.right = new FormAttachment(100);
            title.setLayoutData(fd);

            fd = new FormData();
            fd.top = new FormAttachment(title, 2, SWT.BOTTOM);
            fd.left = new FormAttachment(title, 0, SWT.LEFT);
            fd.right = new FormAttachment(title, 0, SWT.RIGHT);
            desc.setLayoutData(fd);

            // The tree panel stretches between the description and the label above the button, so
            // it takes all the vertical space left over.
            fd = new FormData();
            fd.top = new FormAttachment(desc, 5, SWT.BOTTOM);
            fd.bottom = new FormAttachment(instMoreFeat, -5, SWT.TOP);
            fd.left = new FormAttachment(desc, 0, SWT.LEFT);
            fd.right = new FormAttachment(desc, 0, SWT.RIGHT);
            formPanel.setLayoutData(fd);

            fd = new FormData();
            fd.bottom = new FormAttachment(openFeatManage, -2, SWT.TOP);
            fd.left = new FormAttachment(formPanel, 0, SWT.LEFT);
            fd.right = new FormAttachment(formPanel, 0, SWT.RIGHT);
            instMoreFeat.setLayoutData(fd);

            // The button is pinned to the bottom edge, and the label above hangs from it, so both
            // stay at the bottom whatever the page height is.
            fd = new FormData();
            fd.bottom = new FormAttachment(100);
            fd.left = new FormAttachment(formPanel, 0, SWT.LEFT);
            openFeatManage.setLayoutData(fd);
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }

        return parent;
    }

    /**
     * Builds the tree from the default profile and wires up check handling. Installed IUs stay
     * visible because hide-already-installed is switched off, and the root elements are replaced
     * by the group IUs found here, rather than repository content.
     */
    private FeatManageAvailableIUGroup createForm(Composite parent) throws Exception {
    	// Loads every IU of the default profile into cachedAllIUs; if two results share an id, the
    	// later one replaces the earlier.
    	IQueryResult<IInstallableUnit> result = IStudioLiteP2Core.get().getDefaultProfile(new NullProgressMonitor()).query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor());
    	if (result != null && !result.isEmpty()) {
    		result.forEach((r) -> {
    			cachedAllIUs.put(r.getId(), r);
    		});
    	}
    	
        // Keeps only feature groups: Boolean.valueOf is true only for the property text "true"
        // (any case), so IUs without the property are dropped.
        Set<IInstallableUnit> iuGroups = cachedAllIUs.values().stream().filter((iu) -> {
        	return Boolean.valueOf(iu.getProperty("org.eclipse.equinox.p2.type.group"));
        }).collect(Collectors.toSet());
    	
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        
        ProvisioningSession session = p2.getSession();
        Policy policy = new Policy();
        policy.setHideAlreadyInstalled(false);
        FeatManageProvisioningUI ui = new FeatManageProvisioningUI(session, p2.getDefaultProfileId(), policy);
        IUViewQueryContext queryContext = ProvUI.getQueryContext(ui.getPolicy());
        
        // Stored in a field because retrieveAllChildren queries it later, when the check provider
        // asks for category states.
        defaultProfile = p2.getDefaultProfile(new NullProgressMonitor());
        String profileId = p2.getDefaultProfileId();
        queryContext.setInstalledProfileId(profileId);
        
        IUColumnConfig nameColumn = new IUColumnConfig(ProvUIMessages.ProvUI_NameColumnTitle, IUColumnConfig.COLUMN_NAME,
                75);

        FeatManageAvailableIUGroup treeForm = new FeatManageAvailableIUGroup(ui, parent, JFaceResources.getDialogFont(),
                queryContext, new IUColumnConfig[] { nameColumn }, AvailableIUGroup.AVAILABLE_ALL) {

            // Roots are always the group IUs collected above, whatever repositories or load target
            // are passed in.
            @SuppressWarnings("unchecked")
            @Override
            protected List<Object> getCustomRootElements(IProgressMonitor monitor, FeatManageMetadataRepositories metadataRepositories,
                    Object loadTarget) {
                try {
                    return new LinkedList<>(iuGroups);
                } catch (Exception e) {
                    ExceptionHandler.process(e);
                    return Collections.EMPTY_LIST;
                }
            }
        };
        
        // Pass-through filter: every element is kept unchanged.
        treeForm.setTreeFilter(new IFilter() {
			
			@Override
			public Collection<Object> filter(Collection<Object> original, Map<String, Object> params) {
				return original;
			}
		});
        
        // initForm is called before setRepositoryFilter and updateAvailableViewState, so the
        // available-IU ids, the check provider and the listener are installed before those two
        // calls run.
        initForm(treeForm);

        treeForm.setRepositoryFilter(AvailableIUGroup.AVAILABLE_ALL, null);
        treeForm.updateAvailableViewState();
        
        return treeForm;
    }
    
    /**
     * Reads the project's saved required features (an empty model if none exist) and turns them
     * into selectedSet, the ids the check provider reports as checked. It also installs the
     * listener that enforces dependencies when the user unchecks.
     */
    private void initForm(FeatManageAvailableIUGroup treeForm) throws Exception {
    	IStudioLiteP2FeatManage p2Feat = IStudioLiteP2FeatManage.get();
    	IProgressMonitor monitor = new NullProgressMonitor();
    	
    	RequiredFeaturesModel curProjFeatModel;
    	Project proj = ProjectManager.getInstance().getCurrentProject();
    	curProjFeatModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj, p2Feat.getSettingsFilePath());
    	if (curProjFeatModel == null) {
    		curProjFeatModel = RequiredFeaturesModel.create();
    	}
    	
    	List<InstallableUnitInfo> curProjReqFeatInfos = curProjFeatModel.getRequiredInstallableUnits();

    	// Built-in features are removed from the profile features, so only the remaining ids are
    	// passed to setAvailableIUs.
    	Set<IInstallableUnit> builtInFeatures = p2Feat.getBuiltinFeatures(monitor).toSet();
    	Set<IInstallableUnit> allFeatures = p2Feat.getDefaultProfileFeatures(monitor).toSet();
    	allFeatures.removeAll(builtInFeatures);
    	
    	treeForm.setAvailableIUs(allFeatures.stream().map((iu) -> {
    		return iu.getId();
    	}).collect(Collectors.toSet()));
    	
    	// Filled once from the saved model; later clicks in the viewer change the widget's check
    	// state but not this set.
    	final Set<String> selectedSet = new HashSet<>();
    	
    	Set<String> feats = curProjReqFeatInfos.stream().map((iu) -> {
    		return iu.getId();
    	}).collect(Collectors.toSet());
    	
    	IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
    	p2Core.getDefaultProfile(monitor);
    	
    	// For each saved feature, its own id and every id P2Util.retrieveAllFeatIUs collects for
    	// it count as selected. Example: saved feature F that expands to F and G gives {F, G}.
    	for (String feat : feats) {
    		try {
    			// Added before the lookup, so a saved id whose expansion throws
    			// ResourceNotFoundException is still checked.
    			selectedSet.add(feat);
    			Set<IInstallableUnit> allFeatIUs = new HashSet<>();
    			P2Util.retrieveAllFeatIUs(cachedAllIUs, allFeatIUs, feat);
    			Collection<String> allFeatIUIDs = allFeatIUs.stream().map((iu) -> {
    				return iu.getId();
    			}).collect(Collectors.toSet());
    			
    			selectedSet.addAll(allFeatIUIDs);
    		} catch (ResourceNotFoundException e) {
    			// A missing feature is skipped silently unless debug is on.
    			if (P2Util.isDebug()) {
    				log.info(e);
    			}
    		}
    	}
    	
        // Derives check and gray state from selectedSet when the viewer asks for it: leaves by id,
        // categories by how many of their descendant ids are selected.
        treeForm.getCheckboxTreeViewer().setCheckStateProvider(new ICheckStateProvider() {

			private static final int ALL_CHECKED = 0;
			private static final int PART_CHECKED = 1;
			private static final int NO_CHECKED = 2;
			
			// Gray only when a category is partly selected.
			@Override
			public boolean isGrayed(Object element) {
				int checkedState = getCheckedState(element);
				if (checkedState == PART_CHECKED) {
					return true;
				} else {
					return false;
				}
			}

			// True for full and partial selection, so a partly selected category shows as
			// gray-checked rather than empty.
			@Override
			public boolean isChecked(Object element) {
				int checkedState = getCheckedState(element);
				if (checkedState != NO_CHECKED) {
					return true;
				} else {
					return false;
				}
			}
			
			// Example: a category whose descendants are {A, B, C} with selectedSet holding A and B
			// is PART_CHECKED; with all three it is ALL_CHECKED, and with none it is NO_CHECKED. A
			// category with no resolved descendants has equal sizes (0 == 0), so it is
			// ALL_CHECKED.
			private int getCheckedState(Object element) {
				if (element instanceof FeatManageCategoryElement) {
					Collection<String> reqs = retrieveAllChildren(element);
					// The set is copied because reqs comes from retrieveAllChildren, and retainAll
					// must not shrink it.
					Collection<String> copiedReqs = new HashSet<>(reqs);
					copiedReqs.retainAll(selectedSet);
					if (reqs.size() == copiedReqs.size()) {
						return ALL_CHECKED;
					} else if (copiedReqs.isEmpty()) {
						return NO_CHECKED;
					} else {
						return PART_CHECKED;
					}
				} else if (element instanceof IInstallableUnit) {
					if (selectedSet.contains(((IInstallableUnit) element).getId())) {
						return ALL_CHECKED;
					}
				} else if (element instanceof AvailableIUElement) {
					if (selectedSet.contains(((AvailableIUElement) element).getIU().getId())) {
						return ALL_CHECKED;
					}
				}
				
				return NO_CHECKED;
			}
		});
        
		// Checking or unchecking cascades to all descendants. Unchecking is then checked against
		// the remaining checked features, and any leaves they still need are checked again.
		treeForm.getCheckboxTreeViewer().addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateTreeNodeState(event.getChecked(), treeForm.getCheckboxTreeViewer(), event.getElement());
				
				// Checking cannot break a dependency, so only unchecking is validated.
				if (event.getChecked()) {
					return;
				}
				
				// Mirrors the unchecked element's subtree so leaf ids can be collected and states
				// recomputed without going back to the viewer.
				FeatureNode subTree = FeatureNode.createSubTree(event.getElement());
				Set<String> leafIDS = new HashSet<>();
				subTree.getAllLeafIDs(leafIDS);
				// An unchecked category with no leaf IUs below it needs no validation.
				if (!leafIDS.isEmpty()) {
					Set<String> requiredChildrenIDs = new HashSet<>();
					boolean result = validateDependentFeatures(leafIDS, requiredChildrenIDs);
					// Example: unchecking category C with leaves A and B while checked feature X
					// requires A: X is reported, A is marked CHECKED and C becomes GRAYED (one of
					// two children checked), and the viewer is updated to match.
					if (!result) {
						subTree.updateState(requiredChildrenIDs);
						FeatureNode.updateTreeViewer(subTree, treeForm.getCheckboxTreeViewer());
					}
				}
			}
		});
    }
    
	/**
	 * Sets the check state on the element and, recursively, on every cached child of a category;
	 * the check provider is not consulted here.
	 */
	private void updateTreeNodeState(boolean checked, CheckboxTreeViewer tree, Object element) {
		tree.setChecked(element, checked);
		if (element instanceof FeatManageCategoryElement) {
			for (Object o : ((FeatManageCategoryElement) element).getCachedChildren()) {
				updateTreeNodeState(checked, tree, o);
			}
		}
	}
	
	/**
	 * Returns the ids of all IUs under an element: for a category, its resolved requirements (each
	 * expanded through P2Util.retrieveAllFeatIUs) plus the ids from its cached children; for an
	 * AvailableIUElement, just its own IU id; for anything else, an empty set.
	 */
	@SuppressWarnings("unchecked")
	private Collection<String> retrieveAllChildren(Object element) {
		Collection<String> allChildren = new HashSet<>();
		if (element instanceof FeatManageCategoryElement) {
			Collection<String> reqs = (Collection<String>) cacheMap.get(element);
			// The empty set is cached before it is filled, so if the same category is reached
			// again during this fill, the partly filled set is returned instead of recursing
			// without end.
			if (reqs == null) {
				reqs = new HashSet<String>();
				cacheMap.put(element, reqs);
				Collection<IRequirement> requirements = ((FeatManageCategoryElement) element).getRequirements();
				if (requirements != null && !requirements.isEmpty()) {
		            IProgressMonitor monitor = new NullProgressMonitor();
		            for (IRequirement req : requirements) {
		                try {
		                    // Each requirement is matched by name against the default profile,
		                    // keeping only the latest version; only the first result is expanded.
		                    IQueryResult<IInstallableUnit> query = defaultProfile.query(
		                            QueryUtil.createLatestQuery(QueryUtil.createIUQuery(RequiredCapability.extractName(req.getMatches()))),
		                            monitor);
		                    if (query != null && !query.isEmpty()) {
		                        Set<IInstallableUnit> allIUs = new HashSet<>();
		                        P2Util.retrieveAllFeatIUs(cachedAllIUs, allIUs, query.iterator().next().getId());
		                        if (allIUs != null) {
		                            reqs.addAll(allIUs.stream().map((iu) -> {
		                                return iu.getId();
		                            }).collect(Collectors.toSet()));
		                        }
		                    }
		                } catch (Exception e) {
		                	// A requirement that fails to resolve is reported and skipped, and the
		                	// rest are still processed.
		                	ExceptionHandler.process(e);
		                }
		            }
				}
				Object[] cachedChildren = ((FeatManageCategoryElement) element).getCachedChildren();
				if (cachedChildren != null && cachedChildren.length > 0) {
					for (Object child : cachedChildren) {
						reqs.addAll(retrieveAllChildren(child));
					}
				}
			}
			
			// Copied out so callers can change the result without touching the cached set.
			allChildren.addAll(reqs);
		} else if (element instanceof AvailableIUElement) {
			allChildren.add(((AvailableIUElement) element).getIU().getId());
		}
		
		return allChildren;
	}

    /**
     * Saves the selection and, if the saved set changed, asks whether to restart, recording the
     * answer with ProjectSettingPage.setRestart. It returns true even after an error, so the
     * dialog closes either way.
     */
    public boolean performOk() {
        if (form == null) {
            return true;
        }

        try {
            boolean needRestart = apply();
            if (needRestart) {
                String[] dialogButtonLabels = { Messages.getString("ActiveDeactiveFeaturesPage.diag.restart.buttonLabel.ok"), //$NON-NLS-1$
                        Messages.getString("ActiveDeactiveFeaturesPage.diag.restart.buttonLabel.no") }; //$NON-NLS-1$
                MessageDialog dialog = new MessageDialog(DisplayUtils.getDefaultShell(), Messages.getString("ActiveDeactiveFeaturesPage.diag.restart.title"), //$NON-NLS-1$
                        null, Messages.getString("ActiveDeactiveFeaturesPage.diag.restart.desc"), //$NON-NLS-1$
                        MessageDialog.QUESTION, 0, dialogButtonLabels) {

                    @Override
                    protected int getShellStyle() {
                        return super.getShellStyle() | SWT.SHEET;
                    }
                };

                // Only the first button (the default, index 0) means restart; any other result
                // counts as no.
                boolean restart = dialog.open() == 0;
                ProjectSettingPage.setRestart(restart);
            }

            return true;
        } catch (Exception e) {
            ExceptionHandler.process(e);
            return true;
        }
    }

    /**
     * Fills childrenIDs with the ids from deactiveIUIDs that a still-checked leaf IU depends on,
     * meaning they appear in the set P2Util.retrieveAllFeatIUs collects for that IU's id. If any
     * match, it shows one error listing the names of the dependent features and returns false. An
     * unexpected error returns true, so the uncheck stands.
     */
    private boolean validateDependentFeatures(Set<String> deactiveIUIDs, Set<String> childrenIDs) {
        try {
            // Read after the uncheck has been applied, so it contains only the features that
            // remain checked.
            Collection<IInstallableUnit> selectedIUs = Arrays.asList(form.getCheckedLeafIUs());

            StringBuffer sb = new StringBuffer();
            selectedIUs.forEach((siu) -> {
                try {
                    boolean required = false;
                    Set<IInstallableUnit> allIUs = new HashSet<>();
                    P2Util.retrieveAllFeatIUs(cachedAllIUs, allIUs, siu.getId());
                    for (IInstallableUnit iu : allIUs) {
                        if (deactiveIUIDs.contains(iu.getId())) {
                            required = true;
                            childrenIDs.add(iu.getId());
                        }
                    }
                    
                    if (required) {
                        // Joins the dependent feature names with ", " for the error message.
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(siu.getProperty("org.eclipse.equinox.p2.name"));
                    }
                } catch (Exception e) {
                	ExceptionHandler.process(e);
                }
            });

            if (sb.length() > 0) {
                MessageDialog.open(MessageDialog.ERROR, getShell(), Messages.getString("ActiveDeactiveFeaturesPage.validate.title"), //$NON-NLS-1$
                        Messages.getString("ActiveDeactiveFeaturesPage.validate.msg", sb.toString()), SWT.SHEET); //$NON-NLS-1$

                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionHandler.process(e);
            return true;
        }
    }

    /**
     * Writes the checked leaf IUs as the project's required features inside a repository work
     * unit, and returns whether the saved set differs from what was stored before.
     */
    private boolean apply() throws Exception {
        IStudioLiteP2FeatManage p2Feat = IStudioLiteP2FeatManage.get();

        Project proj = ProjectManager.getInstance().getCurrentProject();
        // run() may throw only LoginException or PersistenceException, so other errors are kept in
        // this array and rethrown once the work unit has finished.
        final Exception[] ex = new Exception[1];
        final boolean[] restart = new boolean[1];
        restart[0] = false;
        // Taken from the widget before the work unit runs; the work unit uses this captured list.
        final Collection<IInstallableUnit> selectedIUs = Arrays.asList(form.getCheckedLeafIUs());

        RepositoryWorkUnit<Void> unit = new RepositoryWorkUnit<Void>(proj, "saving active/deactived features") {

            @Override
            protected void run() throws LoginException, PersistenceException {
                try {
                    IProgressMonitor monitor = new NullProgressMonitor();
                    Collection<InstallableUnitInfo> selectedFeatures = P2Util.convertIU(selectedIUs);

                    RequiredFeaturesModel reqFeatModel;
                    reqFeatModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj, p2Feat.getSettingsFilePath());
                    if (reqFeatModel == null) {
                        reqFeatModel = RequiredFeaturesModel.create();
                    }
                    
                    List<InstallableUnitInfo> origReqFeats = reqFeatModel.getRequiredInstallableUnits();
                    List<InstallableUnitInfo> reqFeatList = new ArrayList<>(selectedFeatures.size());
                    selectedFeatures.forEach((info) -> {
                        reqFeatList.add(info);
                    });
                    reqFeatModel.setRequiredInstallableUnits(reqFeatList);
                    
                    monitor.worked(1);
                    
                    reqFeatModel.save(monitor, proj, p2Feat.getSettingsFilePath());
                    // Different sizes always mean a change. With equal sizes, leftover stored
                    // entries mean a change: stored [A, B] against checked [A, C] leaves [B], so a
                    // restart is needed, while [B, A] leaves nothing.
                    if (origReqFeats.size() != reqFeatList.size()) {
                        restart[0] = true;
                    } else {
                        origReqFeats.removeAll(reqFeatList);
                        restart[0] = !origReqFeats.isEmpty();
                    }
                    monitor.worked(1);
                } catch (Exception e) {
                    ex[0] = e;
                }
            }
        };

        IProxyRepositoryService.get().getProxyRepositoryFactory().executeRepositoryWorkUnit(unit);

        if (ex[0] != null) {
            throw ex[0];
        }

        return restart[0];
    }

    /**
     * Compares the checked leaf IUs with the saved model, in the same way as apply, but writes
     * nothing. An error counts as unmodified, so the feature manager button then continues without
     * asking.
     */
    private boolean isModified() {
        try {
            IProgressMonitor monitor = new NullProgressMonitor();
            IStudioLiteP2FeatManage p2Feat = IStudioLiteP2FeatManage.get();
            Project proj = ProjectManager.getInstance().getCurrentProject();
            Collection<IInstallableUnit> selectedIUs = Arrays.asList(form.getCheckedLeafIUs());
            Collection<InstallableUnitInfo> selectedFeatures = P2Util.convertIU(selectedIUs);

            RequiredFeaturesModel reqFeatModel;
            reqFeatModel = RequiredFeaturesModel.loadRequiredFeaturesModel(monitor, proj, p2Feat.getSettingsFilePath());
            if (reqFeatModel == null) {
                reqFeatModel = RequiredFeaturesModel.create();
            }
            
            List<InstallableUnitInfo> origReqFeats = reqFeatModel.getRequiredInstallableUnits();
            List<InstallableUnitInfo> reqFeatList = new ArrayList<>(selectedFeatures.size());
            selectedFeatures.forEach((info) -> {
                reqFeatList.add(info);
            });
            
            if (origReqFeats.size() != reqFeatList.size()) {
                return true;
            }
            
            origReqFeats.removeAll(reqFeatList);
            return !origReqFeats.isEmpty();
        } catch (Exception e) {
        	ExceptionHandler.process(e);
            return false;
        }
    }
    
    /**
     * Detached copy of a viewer subtree, used to recompute check states after validation. It does
     * not override equals or hashCode, so children is a set of distinct node objects.
     */
    static class FeatureNode {
    	Object data;
    	
    	/**
    	 * Every node starts UNCHECKED; only updateLeafState and updateParentState raise it.
    	 */
    	NodeState state = NodeState.UNCHECKED;
    	
    	Set<FeatureNode> children = new HashSet<>();
    	
    	FeatureNode parentNode;
    	
    	public FeatureNode(Object data, NodeState state) {
    		this(data);
    		
    		this.state = state;
    	}
    	
    	public FeatureNode(Object data) {
    		this.data = data;
    	}
    	
    	/**
    	 * Links both ways: updateParentState follows parentNode upward from the leaves.
    	 */
    	public void addChild(FeatureNode child) {
    		child.parentNode = this;
    		children.add(child);
    	}
    	
    	/**
    	 * Wraps data in a new child of subTree and recurses into a category's cached children;
    	 * other elements become leaves.
    	 */
    	static void buildSubTree(FeatureNode subTree, Object data) {
    		FeatureNode node = new FeatureNode(data);
    		subTree.addChild(node);
    		if (data instanceof FeatManageCategoryElement) {
    			FeatManageCategoryElement ele = (FeatManageCategoryElement) data;
    			if (ele.getCachedChildren().length > 0) {
        			for (Object o : ele.getCachedChildren()) {
        				buildSubTree(node, o);
        			}
        		}
    		}
    	}
    	
    	/**
    	 * The root has null data, so the clicked element has a parent for state propagation to
    	 * reach, while updateTreeViewer, updateLeafState and getAllLeafIDs all skip it.
    	 */
    	public static FeatureNode createSubTree(Object data) {
    		FeatureNode root = new FeatureNode(null);
			buildSubTree(root, data);
			return root;
    	}
    	
        /**
         * Marks the leaves whose ids are given as CHECKED, then recomputes the states of their
         * ancestors. Nodes that do not match keep their current state.
         */
        void updateState(Set<String> selectedLeafNodeIDs) {
    		Set<FeatureNode> selectedLeafNodes = new HashSet<>();
    		updateLeafState(this, selectedLeafNodeIDs, selectedLeafNodes);
    		// Called once per selected leaf, so shared ancestors are recomputed more than once;
    		// the result is the same because each pass recomputes from the children.
    		selectedLeafNodes.forEach((sl) -> {
    			updateParentState(sl);
    		});
    	}
        
        /**
         * Walks the whole subtree, setting checked for CHECKED nodes and gray-checked for GRAYED
         * ones. UNCHECKED nodes are left alone, which works here because the listener has already
         * unchecked the whole subtree.
         */
        static void updateTreeViewer(FeatureNode node, CheckboxTreeViewer treeUI) {
        	if (node.state == NodeState.CHECKED && node.data != null) {
        		treeUI.setChecked(node.data, true);
        	} else if (node.state == NodeState.GRAYED && node.data != null) {
        		treeUI.setGrayChecked(node.data, true);
        	}
        	
        	if (node.children.size() > 0) {
        		for (FeatureNode n : node.children) {
        			updateTreeViewer(n, treeUI);
        		}
        	} else {
        		return;
        	}
        }

    	/**
    	 * CHECKED children count. Example: 3 children with 2 CHECKED makes the parent GRAYED,
    	 * 3 makes it CHECKED; a GRAYED child makes it GRAYED at least. Leaves keep their own state.
    	 * The walk continues up to the null-data root.
    	 */
    	static void updateParentState(FeatureNode node) {
        	if (node.children.size() > 0) {
        		int selectedNum = 0;
        		int grayedNum = 0;
	    		for (FeatureNode n : node.children) {
	    			if (n.state == NodeState.CHECKED) {
	    				selectedNum ++;
	    			} else if (n.state == NodeState.GRAYED) {
	    				grayedNum ++;
	    			}
	    		}
	    		
	    		if (selectedNum == 0 && grayedNum == 0) {
	    			node.state = NodeState.UNCHECKED;
	    		} else if (selectedNum == node.children.size()) {
	    			node.state = NodeState.CHECKED;
	    		} else {
	    			node.state = NodeState.GRAYED;
	    		}
    		}
    		
    		if (node.parentNode != null) {
    			updateParentState(node.parentNode);
    		}
    	}
    	
    	/**
    	 * Post-order walk: a node is set to CHECKED and collected only if it is an
    	 * AvailableIUElement or an IInstallableUnit whose id is in selectedLeafNodeIDs.
    	 */
    	static void updateLeafState(FeatureNode root, Set<String> selectedLeafNodeIDs, Set<FeatureNode> selectedLeafNodes) {
    		for (FeatureNode node : root.children) {
    			updateLeafState(node, selectedLeafNodeIDs, selectedLeafNodes);
    		}

    		if (root.data != null) {
				if (root.data instanceof AvailableIUElement) {
					if (selectedLeafNodeIDs.contains(((AvailableIUElement) root.data).getIU().getId())) {
						root.state = NodeState.CHECKED;
						selectedLeafNodes.add(root);
					}
				} else if (root.data instanceof IInstallableUnit) {
					if (selectedLeafNodeIDs.contains(((IInstallableUnit) root.data).getId())) {
						root.state = NodeState.CHECKED;
						selectedLeafNodes.add(root);
					}
				}
			}
    	}
    	
    	
    	/**
    	 * Collects the ids of every IU node below this one; category nodes add no id of their own.
    	 */
    	void getAllLeafIDs(Set<String> leafIDs) {
    		getAllLeafIDs(this, leafIDs);
    	}

    	static void getAllLeafIDs(FeatureNode root, Set<String> leafIDs) {
    		for (FeatureNode node : root.children) {
    			getAllLeafIDs(node, leafIDs);
    		}
    		
    		if (root.data != null) {
				if (root.data instanceof AvailableIUElement) {
					leafIDs.add(((AvailableIUElement) root.data).getIU().getId());
				} else if (root.data instanceof IInstallableUnit) {
					leafIDs.add(((IInstallableUnit) root.data).getId());
				}
			}
    	}
    }
}
