/*
 * Base SAX handler that holds a componentVersionMap, which getComponentVersionMap returns by
 * reference. It also provides helpers for reading attributes and for building distribution
 * results.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class ItemHandler extends DefaultHandler {

    Map<String, ComponentResult> componentVersionMap = new HashMap<>();

    public Map<String, ComponentResult> getComponentVersionMap() {
        return componentVersionMap;
    }

    /**
     * Returns the named attribute's value unless the element has a show attribute that isn't
     * "true" (ignoring case); for example, show="false" gives null. If the name repeats, the last
     * value wins.
     */
    protected String getAttributeValueByName(Attributes attributes, String attrName) {
        boolean isShow = true;
        String value = null;
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attrName.equals(attributes.getQName(i))) {
                value = attributes.getValue(i);
            }
            if ("show".equals(attributes.getQName(i))) {
                isShow = Boolean.parseBoolean(attributes.getValue(i));
            }
        }
        return isShow ? value : null;
    }

    protected ComponentResult getDistributionResult(String distributionVersion) {
        ComponentResult component = new ComponentResult();
        component.setDistribution(true);
        component.setName(distributionVersion);
        return component;
    }

}
