/*
 * Builds and refreshes the tree of feature-management categories shown to the user, pairing
 * category index models parsed from XML with p2 installable units and dropping categories that
 * have nothing available. The public updateCategoryElements first indexes every incoming element
 * by id through buildIuMap. It then walks each parsed category model, either refreshing an element
 * already in that index or creating one through createCategoryElement. The same mutable iuMap is
 * shared by every step of one call, and newly built elements are written back into it so later
 * lookups reuse them instead of building duplicates. The remaining helpers flatten that tree, sort
 * index models, prompt for a workbench restart, build a release-note address, write a CSV feature
 * report and probe for SWT browser support.
 */
package org.talend.studiolite.p2.featmanage.ui.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.metadata.RequiredCapability;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.dialogs.ApplyProfileChangesDialog;
import org.eclipse.equinox.internal.p2.ui.model.AvailableIUElement;
import org.eclipse.equinox.internal.p2.ui.model.CategoryElement;
import org.eclipse.equinox.internal.p2.ui.model.EmptyElementExplanation;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.studiolite.p2.api.I18nUtil;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.model.AbsFeatManageIndexModel;
import org.talend.studiolite.p2.featmanage.ui.model.CategoryIndexModel;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageCategoryElement;
import org.talend.studiolite.p2.featmanage.ui.model.FeatManageInstallableUnit;
import org.talend.studiolite.p2.featmanage.ui.model.FeatureIndexModel;

/**
 * Holds only static helpers. The only state shared between methods is the iuMap passed along
 * during a single tree build.
 */
public class FeatManageUtils {

    /**
     * Refreshes or builds the element for one category model. When iuMap already holds an element
     * under the category name, its children are updated in place: features are resolved through
     * the feature overload, and subcategories are refreshed recursively and kept only if
     * checkCategoryChildren accepts them. Otherwise a new element is built. The method returns
     * null when the category ends up with nothing available, so the caller leaves it out.
     */
    private static FeatManageCategoryElement updateCategoryElements(IProgressMonitor monitor, CategoryIndexModel model,
            Object parentObj, Map<String, Object> iuMap, Collection<String> availableIUs) {
        String childName = model.getName();
        // check if have already created from iu map
        Object subObject = iuMap.get(childName);
        if (subObject != null) {
            // update cache and cachedChildren to support removing uninstalled elements
            List childList = model.getChildren();
            for (Object childObj : childList) {
                if (childObj == null) {
                    continue;
                }
                // The entry found under the category name is assumed to be a category element.
                // Only categories are stored under plain names by buildIuMap and
                // createCategoryElement.
                FeatManageCategoryElement subCat = (FeatManageCategoryElement) subObject;
                Object o = null;
                boolean add = true;
                if (childObj instanceof FeatureIndexModel) {
                    o = updateCategoryElements(monitor, (FeatureIndexModel) childObj, subCat, iuMap, availableIUs);
                } else if (childObj instanceof CategoryIndexModel) {
                    // The existing element becomes the parent for the recursive refresh. A
                    // subcategory that comes back empty or null is not attached.
                    o = updateCategoryElements(monitor, (CategoryIndexModel) childObj, subCat, iuMap, availableIUs);
                    // if update category child element size less than 1, ignore this update category result
                    if (!checkCategoryChildren(availableIUs, o)) {
                        add = false;
                    }
                }
                // A category result is deleted before it is added again, so a refreshed category
                // replaces its earlier entry. Feature leaves are added without a prior delete.
                if (o != null && add) {
                    if (o instanceof FeatManageCategoryElement) {
                        subCat.delElementInCache(o);
                        subCat.delElementInCachedChildren(o);
                    }
                    subCat.addElementInCache(o);
                    subCat.addElementInCachedChildren(o);
                }
            }
        } else {
            // The name is unknown, so the whole subtree is built and registered in iuMap under
            // this name.
            subObject = createCategoryElement(parentObj, model, iuMap, availableIUs);
        }
        FeatManageCategoryElement subCat = (FeatManageCategoryElement) subObject;
        // remove EmptyElementExplanation element if contains multiple children
        if (subCat.getCachedChildren().length > 1) {
            Optional<Object> findFirst = Stream.of(subCat.getCachedChildren())
                    .filter(ch -> ch instanceof EmptyElementExplanation).findFirst();
            if (findFirst.isPresent()) {
                subCat.delElementInCache(findFirst.get());
                subCat.delElementInCachedChildren(findFirst.get());
            }
        }
        // if have available sub element/category, then add
        if (checkCategoryChildren(availableIUs, subObject)) {
            return subCat;
        }
        return null;
    }

    /**
     * Resolves one feature model to a leaf by its id. A prepared AvailableIUElement found in iuMap
     * is reused as is. A raw IInstallableUnit is wrapped with the given category as its parent,
     * but the wrapper is not written back into iuMap. An id that is missing from the map yields
     * null and is reported only in debug mode. An entry of any other type is reported and also
     * yields null.
     */
    private static AvailableIUElement updateCategoryElements(IProgressMonitor monitor, FeatureIndexModel model,
            FeatManageCategoryElement category, Map<String, Object> iuMap, Collection<String> availableIUs) {
        String childName = model.getId();
        Object subObject = iuMap.get(childName);
        AvailableIUElement iue = null;
        if (subObject == null) {
            if (P2Util.isDebug()) {
                ExceptionHandler.process(new Exception("Can't find " + childName + " from metadata"));
            }
        } else {
            if (subObject instanceof AvailableIUElement) {
                iue = (AvailableIUElement) subObject;
            } else if (subObject instanceof IInstallableUnit) {
                iue = new AvailableIUElement(category, (IInstallableUnit) subObject, null, false);
            } else {
                ExceptionHandler.process(new Exception("Unknown type: " + subObject.getClass().getName()));
            }
        }
        return iue;
    }

    /**
     * Turns the raw p2 children of parent into a list of category elements, ordered by the key
     * order of the parsed category map. An empty children array returns an empty list.
     */
    public static List updateCategoryElements(IProgressMonitor monitor, Object parent, Object[] children,
            Collection<String> availableIUs) {
        List childrenSort = new ArrayList();
        if (children.length > 0) {
            Map<String, Object> iuMap = new HashMap<String, Object>();
            // move patch category to the end
            Object patchCategory = null;
            List<Object> childrenList = new ArrayList<Object>();
            for (Object childObj : children) {
                // if is patch CategoryElement
                if (childObj instanceof CategoryElement) {
                    CategoryElement element = (CategoryElement) childObj;
                    IInstallableUnit iu = element.getIU();
                    if (iu != null) {
                        String mergeKey = iu.getProperty(IInstallableUnit.PROP_NAME, null);
                        if (mergeKey == null || mergeKey.length() == 0) {
                            mergeKey = iu.getId();
                        }
                        if ("patch".equals(mergeKey)) {
                            patchCategory = childObj;
                            continue;
                        }
                    }
                }
                childrenList.add(childObj);
            }
            if (patchCategory != null) {
                childrenList.add(patchCategory);
            }

            // The index must be complete before any category model is resolved, because every
            // lookup below reads from it.
            buildIuMap(childrenList.toArray(), iuMap);
            // Iteration order of this map decides display order. The contains check stops one
            // element from being listed twice when two models resolve to the same element.
            Map<String, CategoryIndexModel> orderCategoryMap = FeatManageXMLParseManager.getAllParseCategory();
            for (String name : orderCategoryMap.keySet()) {
                CategoryIndexModel categoryModel = orderCategoryMap.get(name);
                FeatManageCategoryElement catElem = updateCategoryElements(monitor, categoryModel, parent, iuMap,
                        availableIUs);
                if (catElem != null && !childrenSort.contains(catElem)) {
                    childrenSort.add(catElem);
                }
            }
            return childrenSort;
        }
        return childrenSort;
    }

    /**
     * Creates a fresh element for the model and registers it under the category name before its
     * children are walked. A nested model with the same name therefore finds it rather than
     * recursing again. Existing subcategory elements are reused, and any subcategory is attached
     * only if checkCategoryChildren accepts it. A feature is attached only when iuMap holds a raw
     * IInstallableUnit for its id. Features already wrapped as AvailableIUElement are not attached
     * here.
     */
    private static FeatManageCategoryElement createCategoryElement(Object parent, CategoryIndexModel categoryModel,
            Map<String, Object> iuMap, Collection<String> availableIUs) {
        String name = categoryModel.getName();
        FeatManageCategoryElement category = createCategoryElement(parent, name);
        iuMap.put(name, category);
        List childList = categoryModel.getChildren();
        for (Object childObj : childList) {
            if (childObj instanceof CategoryIndexModel) {
                CategoryIndexModel childCategoryModel = (CategoryIndexModel) childObj;
                String childName = childCategoryModel.getName();
                Object subObject = iuMap.get(childName);
                if (subObject == null) {
                    subObject = createCategoryElement(category, childCategoryModel, iuMap, availableIUs);
                }
                // if have available sub element, then add
                if (checkCategoryChildren(availableIUs, subObject)) {
                    category.addElementInCache(subObject);
                    category.addElementInCachedChildren(subObject);
                }
            } else if (childObj instanceof FeatureIndexModel) {
                FeatureIndexModel featModel = (FeatureIndexModel) childObj;
                String childName = featModel.getId();
                Object subObject = iuMap.get(childName);
                if (subObject instanceof IInstallableUnit) {
                    AvailableIUElement iue = new AvailableIUElement(category, (IInstallableUnit) subObject, null, false);
                    category.addElementInCache(iue);
                    category.addElementInCachedChildren(iue);
                    // The wrapper replaces the raw unit in iuMap, so a later lookup of this id by
                    // the feature overload reuses this same leaf.
                    iuMap.put(childName, iue);
                }
            }
        }
        return category;
    }

    /**
     * Builds a synthetic category unit whose id is the category name and whose type property marks
     * it as a category. The label comes from the "category.label.<name>" message. A blank result,
     * or a result that contains the key itself, is treated as untranslated, and in that case
     * PROP_NAME is left unset.
     */
    public static FeatManageCategoryElement createCategoryElement(Object parent, String categoryName) {
        FeatManageInstallableUnit fmiu = new FeatManageInstallableUnit();
        fmiu.setId(categoryName);
        String prop_name = categoryName;
        String key = "category.label." + categoryName; //$NON-NLS-N$
        String message = Messages.getString(key);
        if (StringUtils.isNotBlank(message) && !message.contains(key)) {
            prop_name = message;
            fmiu.getProperties().put(IInstallableUnit.PROP_NAME, prop_name);
        }
        fmiu.getProperties().put("org.eclipse.equinox.p2.type.category", "true"); //$NON-NLS-N$ //$NON-NLS-N$
        return new FeatManageCategoryElement(parent, fmiu);
    }

    /**
     * Flattens categories depth-first in pre-order, parent before children. Non-category entries
     * are skipped, and the contains check keeps a top-level element from being listed twice.
     */
    public static List getAllCategoryElements(Object[] elements) {
        List list = new LinkedList();
        for (Object elem : elements) {
            if (elem instanceof FeatManageCategoryElement) {
                FeatManageCategoryElement category = (FeatManageCategoryElement) elem;
                if (!list.contains(elem)) {
                    list.add(elem);
                }
                Object[] child = category.getCachedChildren();
                if (child != null && child.length != 0) {
                    list.addAll(getAllCategoryElements(child));
                }
            }
        }
        return list;
    }

    /**
     * Gathers every non-category element reachable through cached children. Category elements are
     * only descended into, and a category with no cached children adds nothing. Duplicates
     * collapse because the result is a HashSet.
     */
    public static Collection getAllCachedLeafElements(Object... elements) {
        Collection leafs = new HashSet();
        for (Object elem : elements) {
            if (elem instanceof FeatManageCategoryElement) {
                FeatManageCategoryElement category = (FeatManageCategoryElement) elem;
                Object[] child = category.getCachedChildren();
                if (child != null && child.length != 0) {
                    leafs.addAll(getAllCachedLeafElements(child));
                }
            } else {
                leafs.add(elem);
            }
        }
        return leafs;
    }

    /**
     * Indexes elements and their cached descendants by IU id. Only the first entry seen for an id
     * is kept, and the children of an element whose id was already taken are not visited.
     * EmptyElementExplanation entries are skipped, and any unrecognised type throws
     * IllegalArgumentException.
     */
    private static void buildIuMap(Object[] elements, Map<String, Object> iuMap) {
        for (Object element : elements) {
            String iuId = null;
            Object[] cachedChildren = null;
            if (element instanceof FeatManageCategoryElement) {
                iuId = ((FeatManageCategoryElement) element).getIU().getId();
                // for category ids made of two segments, keep only the last segment
                String[] split = iuId.split("[.]"); //$NON-NLS-N$
                // With exactly two segments the id is reduced to the last one, so "p.q" becomes
                // "q" and matches category names used as keys. Ids with one segment, or with three
                // or more, are kept whole.
                if (split.length == 2) {
                    iuId = split[1];
                }

                cachedChildren = ((FeatManageCategoryElement) element).getCachedChildren();
                if (cachedChildren == null || cachedChildren.length <= 0) {
                    ((FeatManageCategoryElement) element).getChildren(element);

                    cachedChildren = ((FeatManageCategoryElement) element).getCachedChildren();
                }
            } else if (element instanceof IInstallableUnit) {
                iuId = ((IInstallableUnit) element).getId();
            } else if (element instanceof AvailableIUElement) {
                iuId = ((AvailableIUElement) element).getIU().getId();
            } else if (element instanceof EmptyElementExplanation) {
                continue;
            } else {
                throw new IllegalArgumentException("Unknown type: " + element.getClass().getCanonicalName()); //$NON-NLS-N$
            }

            Object existingObj = iuMap.get(iuId);
            if (existingObj == null) {
                iuMap.put(iuId, element);
                // A group id is also stored without its suffix, so "a.b.feature.group" is indexed
                // under "a.b" as well, and feature models can use either form.
                if (iuId.endsWith(".feature.group")) {
                    String featId = iuId.substring(0, iuId.length() - ".feature.group".length());
                    iuMap.put(featId, element);
                }
                if (cachedChildren != null && cachedChildren.length > 0) {
                    buildIuMap(cachedChildren, iuMap);
                }
            }
        }
    }

    /**
     * Returns the first category element whose IU id ends with name, or null when none does. The
     * match is a plain suffix test, so "tools" matches both "x.tools" and "x.mytools". Entries
     * that are not category elements are ignored.
     */
    public static Object getCategoryElementByName(List categoryElements, String name) {
        for (Object elem : categoryElements) {
            if (elem instanceof FeatManageCategoryElement) {
                FeatManageCategoryElement category = (FeatManageCategoryElement) elem;
                IInstallableUnit iu = category.getIU();
                if (iu != null && iu.getId() != null && iu.getId().endsWith(name)) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a category has anything to show. Cached children are scanned in order. An
     * AvailableIUElement whose id is in availableIUs, or an EmptyElementExplanation, gives true. A
     * nested category child ends the scan with its own recursive result. A null or non-category
     * object gives false.
     */
    public static boolean checkCategoryChildren(Collection<String> availableIUs, Object object) {
        if (object != null && object instanceof FeatManageCategoryElement) {
            FeatManageCategoryElement category = (FeatManageCategoryElement) object;
            Object[] categoryCachedChildren = category.getCachedChildren();
            List<Object> categoryCachedChildrenList = Arrays.asList(categoryCachedChildren);
            if (categoryCachedChildrenList.size() > 0) {
                for (Object objs : categoryCachedChildrenList) {
                    if (objs instanceof AvailableIUElement) {
                        AvailableIUElement elem = (AvailableIUElement) objs;
                        if (availableIUs.contains(elem.getIU().getId())) {
                            return true;
                        }
                    } else if (objs instanceof EmptyElementExplanation) {
                        // current category has multi children and include EmptyElementExplanation, return true
                        return true;
                    } else {
                        return checkCategoryChildren(availableIUs, objs);
                    }
                }
            }

            // Reached when no cached child settled the answer, which includes an empty cache. The
            // names of RequiredCapability requirements are intersected with availableIUs, and any
            // overlap counts as available content.
            Collection<IRequirement> requirements = category.getRequirements();
            Collection<String> allRequirementNames = new HashSet<String>();
            for (IRequirement require : requirements) {
                if (require instanceof RequiredCapability) {
                    allRequirementNames.add(((RequiredCapability) require).getName());
                }
            }

            Set<String> availableFeats = availableIUs.stream().filter(iu -> allRequirementNames.contains(iu))
                    .collect(Collectors.toSet());
            return !availableFeats.isEmpty();
        }

        return false;
    }

    /**
     * asyncExec lets this be called off the UI thread. Nothing is shown once the workbench is
     * closing, and only PROFILE_RESTART restarts.
     */
    public static void askRequestRestart() {
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            if (PlatformUI.getWorkbench().isClosing()) {
                return;
            }
            int retCode = ApplyProfileChangesDialog.promptForRestart(ProvUI.getDefaultParentShell(), true);
            // Any other answer from the prompt leaves the workbench running.
            if (retCode == ApplyProfileChangesDialog.PROFILE_RESTART) {
                restart();
            }
        });
    }

    public static boolean restart() {
        // Returns the workbench's own result for the restart request.
        return PlatformUI.getWorkbench().restart();
    }

    /**
     * Shows a question dialog with labels supplied by the caller on the UI thread. The dialog is
     * skipped while the workbench is closing. Button index 0 is the default and is the only choice
     * that restarts. Any other return value leaves the workbench running.
     */
    public static void askRequestRestartSpecial(final String title, final String desc, final String[] dialogButtonLabels,
            final boolean regenerateIndex) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            if (PlatformUI.getWorkbench().isClosing()) {
                return;
            }
            MessageDialog dialog = new MessageDialog(DisplayUtils.getDefaultShell(), title, null, desc, MessageDialog.QUESTION,
                    0, dialogButtonLabels) {

                @Override
                protected int getShellStyle() {
                    // SWT.SHEET asks for a sheet-style modal dialog attached to its parent on
                    // platforms that support one.
                    return super.getShellStyle() | SWT.SHEET;
                }

            };
            boolean restart = dialog.open() == 0;
            if (restart) {
                PlatformUI.getWorkbench().restart();
            }
        });
    }

    /**
     * Sorts the list in place and then descends into the children of each CategoryIndexModel, so
     * every level ends up sorted. A single-entry level is not sorted but is still descended into.
     */
    public static void getSortedCategoryResult(List<AbsFeatManageIndexModel> result) {
        if (result != null && result.size() > 1) {
            sortIndexModel(result);
        }

        for (AbsFeatManageIndexModel indexModel : result) {
            if (indexModel instanceof CategoryIndexModel) {
                List<AbsFeatManageIndexModel> children = indexModel.getChildren();
                if (!children.isEmpty()) {
                    getSortedCategoryResult(children);
                }
            }
        }
    }

    public static void sortIndexModel(List<AbsFeatManageIndexModel> result) {
        // Only pairs of CategoryIndexModels with non-blank labels are ordered, using an English
        // collator. Every other pair compares as equal, and Collections.sort is stable, so those
        // entries keep their input order.
        Collections.sort(result, new Comparator<Object>() {

            @Override
            public int compare(Object arg0, Object arg1) {
                if (arg0 != null && arg1 != null && arg0 instanceof CategoryIndexModel && arg1 instanceof CategoryIndexModel) {
                    Comparator<Object> com = Collator.getInstance(Locale.ENGLISH);
                    CategoryIndexModel index0 = (CategoryIndexModel) arg0;
                    CategoryIndexModel index1 = (CategoryIndexModel) arg1;
                    String label0 = index0.getLabel();
                    String label1 = index1.getLabel();
                    if (StringUtils.isNotBlank(label0) && StringUtils.isNotBlank(label1)) {
                        return com.compare(label0, label1);
                    }
                }
                return 0;
            }

        });

    }

    /**
     * Returns a one-element list holding an info-level placeholder for parent.
     * updateCategoryElements removes it once real siblings exist, and checkCategoryChildren counts
     * it as content.
     */
    public static Collection<?> emptyExplanation(Object parent) {
        ArrayList<Object> collection = new ArrayList<Object>(1);
        collection.add(new EmptyElementExplanation(parent, IStatus.INFO,
                Messages.getString("FeatManageUtils.emptyElementExplanation.message"), "")); //$NON-NLS-N$ //$NON-NLS-N$
        return collection;
    }

    /*
     * when the url is relative, use
     * document link base + url + "?version=" + release_note_url_version + "&lang=" + current nl + "&env=prd"
     */
    public static String getUpdateReleaseNoteURL(Map<String, Object> updateMessages) {
        // The only call here that declares a checked IOException is I18nUtil.getCurrentNL. On that
        // failure the base address is returned.
        try {
            Object release_note_url_obj = updateMessages.get("update.release_note.url");
            if (release_note_url_obj == null) {
                return "https://document-link.docs.example/"; //$NON-NLS-N$
            }

            String release_note_url = release_note_url_obj.toString();
            // A value starting with "http" is treated as absolute and returned unchanged. Any
            // other value is appended to the base as a relative path.
            if (release_note_url.startsWith("http")) {
                return release_note_url;
            }

            Object release_note_url_version_obj = updateMessages.get("update.release_note.url.version");
            // A fixed default is used for the version query parameter when the map has no version
            // entry.
            String release_note_url_version = "80";
            if (release_note_url_version_obj != null) {
                release_note_url_version = release_note_url_version_obj.toString();
            }
            return "https://document-link.docs.example/" + release_note_url + "?version=" + release_note_url_version
                    + "&lang=" + I18nUtil.getCurrentNL() + "&env=prd";//$NON-NLS-N$//$NON-NLS-N$
        } catch (IOException e) {
            ExceptionHandler.process(e);
            return "https://document-link.docs.example/";
        }
    }

    /**
     * Writes a CSV report of default-profile features that are not built in and that appear under
     * some parsed category. The set difference is sorted by id, and each unit is matched to a
     * category path joined with "/". Each row lists the full id, a short id, the category path and
     * the label. The report is written to report/FeatureMapping.csv under the workspace root and
     * replaces the previous file, and any exception propagates to the caller.
     */
    public static void generateFeatureMapping() throws Exception {
        Set<IInstallableUnit> all = IStudioLiteP2FeatManage.get().getDefaultProfileFeatures(new NullProgressMonitor())
                .toSet();
        all.removeAll(IStudioLiteP2FeatManage.get().getBuiltinFeatures(new NullProgressMonitor()).toSet());
        // Sorting by id gives a stable row order, since the order of the source set is not
        // defined.
        List<IInstallableUnit> allFeatureList = new ArrayList(all);
        Collections.sort(allFeatureList, new Comparator<IInstallableUnit>() {
            @Override
            public int compare(IInstallableUnit o1, IInstallableUnit o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });
        List<String> recordLines = new ArrayList<>();
        String featurePrefix = "org.talend.lite."; //$NON-NLS-N$
        String featureTail = ".feature.feature.group"; //$NON-NLS-N$
        Map<String, List<String>> allCategoryFeatureMap = getAllCategoryFeatureMap("/");
        for (IInstallableUnit unit : allFeatureList) {
            // category
            String category = "";
            // The keys of this HashMap come in no fixed order. A feature listed under several
            // paths gets whichever path is reached first.
            for (String categoryKey : allCategoryFeatureMap.keySet()) {
                List<String> featureList = allCategoryFeatureMap.get(categoryKey);
                // Drops the group suffix before comparing, so "a.b.feature.group" is compared as
                // "a.b" against the feature ids in the category map.
                String featureID = unit.getId().substring(0, unit.getId().lastIndexOf(".feature.group"));
                if (featureList.contains(featureID)) {
                    category = categoryKey;
                    break;
                }
            }
            if (StringUtils.isBlank(category)) {
                continue;
            }

            StringBuffer buffer = new StringBuffer();
            // ID
            buffer.append(unit.getId()).append(",");
            // Pendo ID ,org.talend.lite.requests.feature.feature.group -> requests
            String pendoId = unit.getId();
            // The prefix and the tail are stripped independently, so an id that lacks one of them
            // keeps that part in the second column.
            if (pendoId.startsWith(featurePrefix)) {
                pendoId = pendoId.substring(featurePrefix.toCharArray().length);
            }
            if (pendoId.endsWith(featureTail)) {
                pendoId = pendoId.substring(0, pendoId.lastIndexOf(featureTail));
            }
            buffer.append(pendoId).append(",");
            // Category
            buffer.append(category).append(",");
            // Label
            String label = unit.getProperty(IInstallableUnit.PROP_NAME);
            // A label starting with "%" is a placeholder. It is replaced by the value of the
            // property "df_LT.<rest>" when that property exists, so "%name" looks up "df_LT.name".
            // Otherwise the placeholder text itself is written.
            if (label.startsWith("%")) {
                String varName = label.substring(1);
                for (String propName : unit.getProperties().keySet()) {
                    if (("df_LT." + varName).equals(propName)) {
                        label = unit.getProperty(propName);
                    }
                }
            }
            buffer.append(label);
            recordLines.add(buffer.toString());
        }
        String filePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString() + "/report/FeatureMapping.csv";
        File reportFile = new File(filePath);
        String header = "ID,Pendo ID,Category,Label";

        BufferedWriter printWriter = null;
        try {
            // The parent folder is created first, because createNewFile fails when the directory
            // is missing. Opening the FileOutputStream then truncates any earlier report.
            File parentFolder = new Path(reportFile.getAbsolutePath()).removeLastSegments(1).toFile();
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }
            if (!reportFile.exists()) {
                reportFile.createNewFile();
            }
            // make resulting file can be opened in excel.
            FileOutputStream fos = new FileOutputStream(reportFile);
            // These three bytes go straight to the raw stream before the character writer wraps
            // it, so they come ahead of the header.
            fos.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
            OutputStreamWriter outputWriter = new OutputStreamWriter(fos, "UTF-8");
            printWriter = new BufferedWriter(outputWriter);
            printWriter.write(header);
            printWriter.newLine();

            for (String recordStr : recordLines) {
                printWriter.write(recordStr);
                printWriter.newLine();
            }
            printWriter.flush();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /**
     * Returns the translated "category.label.<name>" message when it is non-blank, and the raw
     * model name otherwise.
     */
    private static String getCategoryName(CategoryIndexModel categoryIndexModel) {
        String name = categoryIndexModel.getName();
        String message = Messages.getString("category.label." + name); //$NON-NLS-N$
        if (StringUtils.isNotBlank(message)) {
            name = message;
        }
        return name;
    }

    /**
     * Maps each category path to the feature ids directly under it. A path is made of display
     * names joined by the separator, so a category "Data" with a child "Files" and "/" yields
     * "Data/Files". A category without direct features gets no key.
     */
    public static Map<String, List<String>> getAllCategoryFeatureMap(String seperator) {
        Collection<CategoryIndexModel> categorys = FeatManageXMLParseManager.getAllParseCategory().values();
        Map<String, List<String>> categoryFeatureMap = new HashMap<>();
        for (CategoryIndexModel categoryIndexModel : categorys) {
            collectCategory(getCategoryName(categoryIndexModel), categoryIndexModel, categoryFeatureMap, seperator);
        }

        return categoryFeatureMap;
    }

    private static void collectCategory(String categoryPath, CategoryIndexModel categoryIndexModel,
            Map<String, List<String>> categoryFeatureMap, String seperator) {
        // Subcategories extend the path and recurse. Features are appended to the list for the
        // current path, and the list is created on first use.
        List<AbsFeatManageIndexModel> children = categoryIndexModel.getChildren();
        for (AbsFeatManageIndexModel model : children) {
            if (model instanceof CategoryIndexModel) {
                CategoryIndexModel categoryModel = (CategoryIndexModel) model;
                collectCategory(categoryPath + seperator + getCategoryName(categoryModel), categoryModel, categoryFeatureMap,
                        seperator);
            }
            if (model instanceof FeatureIndexModel) {
                FeatureIndexModel featureModel = (FeatureIndexModel) model;
                if (categoryFeatureMap.get(categoryPath) == null) {
                    categoryFeatureMap.put(categoryPath, new ArrayList<String>());
                }
                categoryFeatureMap.get(categoryPath).add(featureModel.getId());
            }

        }
    }

    /**
     * Reports whether an SWT Browser can be created. A non-blank USE_BROWSER system property
     * decides alone: "true" in any case gives true, and any other value gives false. Linux on
     * aarch64 always gives false. Otherwise a hidden shell and browser are created as a probe on
     * every call, because the result is not cached.
     */
    public static boolean isSupportBrowser() {
        String useBrowser = System.getProperty("USE_BROWSER");
        if (StringUtils.isNotBlank(useBrowser)) {
            return Boolean.parseBoolean(useBrowser);
        }

        if (StringUtils.equals("linux", Platform.getOS()) && StringUtils.equals("aarch64", Platform.getOSArch())) {
            return false;
        }

        // The holder lets the anonymous Runnable hand back a result, since a captured local
        // variable cannot be reassigned.
        ObjectBox<Boolean> isSupportBrowser = new ObjectBox<>();
        isSupportBrowser.value = true;
        // syncExec blocks until the probe has run on the UI thread, so the value read at the end
        // is final. Widgets must be created on that thread.
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                Shell shell = new Shell();
                Browser browser = null;
                try {
                    shell.setVisible(false);
                    browser = new Browser(shell, SWT.NONE);
                } catch (Throwable e) {
                    isSupportBrowser.value = false;
                } finally {
                    // Both widgets are disposed even after a failed probe, and any error during
                    // disposal is ignored so it cannot change the result.
                    try {
                        if (browser != null) {
                            browser.dispose();
                        }
                        if (shell != null) {
                            shell.dispose();
                        }
                    } catch (Throwable e) {
                        // do nothing
                    }
                }

            }

        });
        return isSupportBrowser.value;
    }
}
