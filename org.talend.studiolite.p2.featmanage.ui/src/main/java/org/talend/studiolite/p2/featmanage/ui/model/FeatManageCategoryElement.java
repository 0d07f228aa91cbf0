/*
 * Category node of a p2 feature tree that runs its own query for children and keeps two lists of
 * them: cachedChildren holds the raw query results, and cache holds those results minus the node's
 * siblings. Once cache is non-empty, fetchChildren answers from it without querying again. The add
 * and delete methods let callers edit either list directly. It also picks an icon from the unit
 * id, labels itself with that id, and caches the requirements of its installable units.
 */
package org.talend.studiolite.p2.featmanage.ui.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.ui.ElementQueryDescriptor;
import org.eclipse.equinox.internal.p2.ui.ProvUIImages;
import org.eclipse.equinox.internal.p2.ui.model.CategoryElement;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.featmanage.ui.query.FeatManageQueryProvider;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageImages;

public class FeatManageCategoryElement extends CategoryElement {

    /**
     * Holds the unit passed to the constructor, so getRequirements normally takes its single-unit
     * branch.
     */
    @SuppressWarnings("rawtypes")
    private ArrayList ius = new ArrayList(1);

    @SuppressWarnings("rawtypes")
    private List cachedChildren = Collections.synchronizedList(new LinkedList());

    @SuppressWarnings("rawtypes")
    private List cache = Collections.synchronizedList(new LinkedList());

    private static final Object[] EMPTY = new Object[0];

    private Collection<IRequirement> requirements;

    public FeatManageCategoryElement(Object parent, IInstallableUnit iu) {
        super(parent, iu);
        ius.add(iu);
    }

    @Override
    protected Object[] fetchChildren(Object o, IProgressMonitor monitor) {
        if ((cache != null) && (!cache.isEmpty())) {
            return cache.toArray();
        }

        // Reset before the query so that, when no query descriptor is available, cachedChildren is
        // empty instead of holding stale results.
        cachedChildren = Collections.synchronizedList(new LinkedList());

        FeatManageQueryProvider provider = new FeatManageQueryProvider(getProvisioningUI());
        ElementQueryDescriptor queryDescriptor = provider.getQueryDescriptor(this);
        if (queryDescriptor == null) {
            return new Object[0];
        }

        Collection<?> results = queryDescriptor.performQuery(monitor);
        // Keeps all results, including the siblings that the filter below drops.
        cachedChildren = Collections.synchronizedList(new LinkedList(results));
        if (results.size() > 0) {
            Object[] fitler = getFilteredChildren(results);
            cache = Collections.synchronizedList(new LinkedList<>(Arrays.asList(fitler)));
            return fitler;
        }

        return new Object[0];
    }

    /**
     * Copies the results and removes each sibling. LinkedList.remove drops only the first equal
     * element, so results [a, b, a] with sibling a give [b, a].
     */
    protected Object[] getFilteredChildren(Collection<?> results) {
        Collection returnedChildren = new LinkedList();
        returnedChildren.addAll(results);
        Object[] siblings = getSiblings();
        for (Object sibling : siblings) {
            returnedChildren.remove(sibling);
        }
        return returnedChildren.toArray();
    }

    @Override
    public Image getImage(Object object) {
        try {
            if (object != null && object instanceof FeatManageCategoryElement) {
                FeatManageCategoryElement elem = (FeatManageCategoryElement) object;
                if (elem != null && elem.getIU() != null) {
                    String iuid = elem.getIU().getId();
                    if (iuid != null) {
                        // A two-part id keeps only its second part, so 'x.y' becomes 'y'. Ids with
                        // one part, or with three or more parts, are looked up unchanged.
                        String[] iuids = iuid.split("\\."); //$NON-NLS-1$
                        if (iuids.length == 2) {
                            iuid = iuids[1];
                        }
                        String id = FeatManageImages.getImageId(iuid);
                        if (id != null) {
                            // If the bundle has no entry for the image id, the generic category
                            // icon is used instead.
                            URL url = Platform.getBundle("org.talend.studiolite.p2.featmanage.ui").getEntry(id); //$NON-NLS-1$
                            if (url != null) {
                                ImageRegistry imageRegistry = JFaceResources.getImageRegistry();
                                ImageDescriptor imgDesc = imageRegistry.getDescriptor(id);
                                // The descriptor is registered under the image id on first use, so
                                // later calls reuse the same registry image instead of creating
                                // another.
                                if (imgDesc == null) {
                                    imgDesc = FeatManageImages.getImageDescriptor(id);
                                    if (imgDesc != null) {
                                        imageRegistry.put(id, imgDesc);
                                    }
                                }
                                Image img = imageRegistry.get(id);
                                if (img != null) {
                                    return img;
                                }
                            } else {
                                return ProvUIImages.getImage("obj/category_obj.svg"); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        // Reached when the object is not a category, has no unit or id, maps to no image id,
        // yields no image, or throws.
        return ProvUIImages.getImage("obj/category_obj.svg"); //$NON-NLS-1$
    }

    @Override
    public String getLabel(Object o) {
        IInstallableUnit iu = getIU();
        if (iu != null) {
            return iu.getId();
        }
        return null;
    }

    /**
     * Returns a snapshot array of the raw results; changing the array does not change the list.
     */
    @SuppressWarnings("rawtypes")
    public Object[] getCachedChildren() {
        if (cachedChildren == null) {
            return EMPTY;
        }
        return cachedChildren.toArray();
    }

    @SuppressWarnings("rawtypes")
    public Object[] getCache() {
        if (cache == null) {
            return EMPTY;
        }
        return cache.toArray();
    }

    /**
     * Adds the object only if it is not already present, so this method never adds a duplicate. A
     * null list is recreated first.
     */
    @SuppressWarnings("unchecked")
    public void addElementInCache(Object obj) {
        if (cache == null) {
            cache = Collections.synchronizedList(new LinkedList());
        }
        if (!cache.contains(obj)) {
            cache.add(obj);
        }
    }

    public void delElementInCache(Object obj) {
        if (cache == null) {
            cache = Collections.synchronizedList(new LinkedList());
        }
        if (cache.contains(obj)) {
            cache.remove(obj);
        }
    }

    /**
     * Works like addElementInCache, applied to the raw result list.
     */
    @SuppressWarnings("unchecked")
    public void addElementInCachedChildren(Object obj) {
        if (cachedChildren == null) {
            cachedChildren = Collections.synchronizedList(new LinkedList());
        }
        if (!cachedChildren.contains(obj)) {
            cachedChildren.add(obj);
        }
    }

    public void delElementInCachedChildren(Object obj) {
        if (cachedChildren == null) {
            cachedChildren = Collections.synchronizedList(new LinkedList());
        }
        if (cachedChildren.contains(obj)) {
            cachedChildren.remove(obj);
        }
    }

    /**
     * Computed once and then kept. With several units their requirements are joined into one list,
     * and a single unit's requirements are used as the unit returns them. No units gives an empty
     * list, which is not cached.
     */
    @Override
    public Collection<IRequirement> getRequirements() {
        if (ius == null || ius.isEmpty()) {
            return Collections.emptyList();
        }
        if (requirements == null) {
            if (ius.size() != 1) {
                ArrayList<IRequirement> capabilities = new ArrayList<>();
                for (Object element : ius) {
                    if (element instanceof IInstallableUnit) {
                        IInstallableUnit iu = (IInstallableUnit) element;
                        capabilities.addAll(iu.getRequirements());
                    }
                }
                requirements = capabilities;
            } else {
                requirements = getIU().getRequirements();
            }
        }

        return requirements;
    }

    /**
     * Replaces the cached requirements; passing null makes the next getRequirements compute them
     * again.
     */
    public void setRequirements(Collection<IRequirement> requirements) {
        this.requirements = requirements;
    }
}
