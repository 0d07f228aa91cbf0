/*
 * Reads resources/category.xml from the featmanage bundle and builds a category tree from it. Each
 * category-def becomes a CategoryIndexModel; a def whose nested category names an earlier
 * top-level def becomes that def's child, otherwise it stays top level. Features are then attached
 * to every def they name, nested or not. The top-level map is finally reordered by FeatManageUtils
 * and returned.
 */
package org.talend.studiolite.p2.featmanage.ui.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.runtime.Platform;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.featmanage.ui.model.AbsFeatManageIndexModel;
import org.talend.studiolite.p2.featmanage.ui.model.CategoryIndexModel;
import org.talend.studiolite.p2.featmanage.ui.model.FeatureIndexModel;

public class FeatManageXMLParseManager {

    /**
     * Returns null when the bundle has no such entry; try-with-resources closes the stream after
     * parsing.
     */
    public static Document getDocument() throws DocumentException, IOException {
        String filename = "resources/category.xml";
        SAXReader reader = new SAXReader();
        URL url = Platform.getBundle("org.talend.studiolite.p2.featmanage").getEntry(filename);

        if (url != null) {
            try (InputStream in = url.openStream()) {
                return reader.read(in);
            }
        }
        return null;
    }

    public static Map<String, CategoryIndexModel> getAllParseCategory() {
        // allCategoryMap keeps every def by name for the feature lookup, while orderCategoryMap
        // keeps only the top-level defs that are returned.
        Map<String, CategoryIndexModel> allCategoryMap = new LinkedHashMap<>();
        final Map<String, CategoryIndexModel> orderCategoryMap = new LinkedHashMap<>();
        try {
            Document documents = getDocument();
            if (documents != null) {
                Element root = documents.getRootElement();
                List<Element> categorydefs = root.elements("category-def");
                for (Element categorydef : categorydefs) {
                    String categorydefName = categorydef.attributeValue("name");
                    String label = categorydef.attributeValue("label");
                    List<Element> categorys = categorydef.elements("category");

                    CategoryIndexModel categoryModel = new CategoryIndexModel();
                    categoryModel.setName(categorydefName);
                    categoryModel.setLabel(label);
                    boolean added = false;
                    for (Element category : categorys) {
                        String name = category.attributeValue("name");
                        // A parent is found only if its def came earlier in the file and is itself
                        // top level, so nesting goes one level deep; for example B naming A nests
                        // under A only when A precedes B.
                        if (orderCategoryMap.containsKey(name)) {
                            CategoryIndexModel existCategoryModel = orderCategoryMap.get(name);
                            List<AbsFeatManageIndexModel> children = existCategoryModel.getChildren();
                            // The same categoryModel object is checked, so a def naming one parent
                            // twice is attached once.
                            if (!children.contains(categoryModel)) {
                                children.add(categoryModel);
                                added = true;
                            }
                        }
                    }
                    // for category name not match, put it as it is.
                    if (!added && !orderCategoryMap.containsKey(categorydefName)) {
                        orderCategoryMap.put(categorydefName, categoryModel);
                    }
                    if (!allCategoryMap.containsKey(categorydefName)) {
                        allCategoryMap.put(categorydefName, categoryModel);
                    }
                }

                List<Element> features = root.elements("feature");
                for (Element feature : features) {
                    String id = feature.attributeValue("id");
                    List<Element> categorys = feature.elements("category");
                    for (Element category : categorys) {
                        String name = category.attributeValue("name");
                        // Category names that match no def are dropped, so a feature naming only
                        // unknown categories appears nowhere.
                        if (allCategoryMap.containsKey(name)) {
                            CategoryIndexModel existCategoryModel = allCategoryMap.get(name);
                            List<AbsFeatManageIndexModel> children = existCategoryModel.getChildren();
                            // A new model is built for each category reference, so one feature
                            // listed under two categories yields two objects.
                            FeatureIndexModel featureModel = new FeatureIndexModel();
                            featureModel.setId(id);
                            if (!children.contains(featureModel)) {
                                children.add(featureModel);
                            }
                        }
                    }
                }
            }
        } catch (DocumentException e) {
            ExceptionHandler.process(e);
        } catch (IOException e) {
            ExceptionHandler.process(e);
        }

        return getOrderCategoryMap(orderCategoryMap);
    }

    /**
     * Copies the values into a list, lets FeatManageUtils.getSortedCategoryResult order it, then
     * refills the same map in list order; LinkedHashMap keeps insertion order, so iterating the
     * returned map follows the sort. With zero or one entry there is nothing to order and the map
     * is returned untouched.
     */
    private static Map<String, CategoryIndexModel> getOrderCategoryMap(final Map<String, CategoryIndexModel> orderCategoryMap) {
        if (orderCategoryMap.size() > 1) {
            List<AbsFeatManageIndexModel> toSortList = new LinkedList<>(orderCategoryMap.values());

            // sort order
            FeatManageUtils.getSortedCategoryResult(toSortList);

            orderCategoryMap.clear();
            for (AbsFeatManageIndexModel i : toSortList) {
                // The instanceof guard keeps any non-category element in the sorted list out of
                // the rebuilt map.
                if (i instanceof CategoryIndexModel) {
                    CategoryIndexModel c = (CategoryIndexModel) i;
                    orderCategoryMap.put(c.getName(), c);
                }
            }
        }
        return orderCategoryMap;
    }
}
