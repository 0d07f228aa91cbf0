package org.talend.studiolite.p2.featmanage.ui.dialog;

import java.util.Collection;
import java.util.Map;

/**
 * Filters the root elements of a {@link FeatManageAvailableIUGroup} before they are grouped by category.
 */
public interface IFilter {

    Collection<Object> filter(Collection<Object> original, Map<String, Object> params);
}
