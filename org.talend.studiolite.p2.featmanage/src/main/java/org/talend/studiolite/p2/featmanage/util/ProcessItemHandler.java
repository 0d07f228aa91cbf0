/*
 * Parses a process item with SAX and fills the inherited componentVersionMap with the components
 * it uses. Each node element yields a ComponentResult keyed by its toString text and remembered as
 * the pending node; a later elementParameter naming the FAMILY with a joblet value marks that node
 * as a joblet. Inside a parameters block, closed-list parameters holding Spark, Spark local,
 * MapReduce or supported Spark versions add distribution results. The parameters flag and the
 * pending key carry state between callbacks, and startDocument resets neither of them.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.util.Optional;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ProcessItemHandler extends ItemHandler {

    private static final String PARAMETER_KEY = "parameters"; //$NON-NLS-1$

    private static final String ELEMENT_PARAMETER_KEY = "elementParameter"; //$NON-NLS-1$

    private static final String JOBLET_FAMILY_KEY = "Joblet";

    private static final String NAME_ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

    private static final String VALUE_ATTRIBUTE_NAME = "value"; //$NON-NLS-1$

    private static final String FAMILY_ATTRIBUTE_VALUE = "FAMILY"; //$NON-NLS-1$

    /**
     * True between a parameters start tag and the next parameters end tag; distribution parameters
     * are read only while it is set.
     */
    private boolean isParameters = false;

    /**
     * Key of the last node element, waiting for its FAMILY parameter; cleared once a joblet family
     * is found, null before the first node.
     */
    private String lastNodeKey = null;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (PARAMETER_KEY.equals(qName)) {
            isParameters = true;
        }

        if (ELEMENT_PARAMETER_KEY.equals(qName) && isParameters) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String sparkLocalVersion = null;
                String sparkVersion = null;
                String mrVersion = null;
                String supportedSparkVersion = null;
                boolean isCloseList = false;

                // Only closed-list fields count; the element's name matches at most one of the
                // version names, so each element adds at most one distribution result.
                if ("CLOSED_LIST".equals(getAttributeValueByName(attributes, "field"))) {
                    isCloseList = true;
                }

                if ("DISTRIBUTION".equals(getAttributeValueByName(attributes, NAME_ATTRIBUTE_NAME))) {
                    getAttributeValueByName(attributes, VALUE_ATTRIBUTE_NAME);
                }
                if ("SPARK_LOCAL_VERSION".equals(getAttributeValueByName(attributes, NAME_ATTRIBUTE_NAME))) {
                    sparkLocalVersion = getAttributeValueByName(attributes, VALUE_ATTRIBUTE_NAME);
                }
                if ("MR_VERSION".equals(getAttributeValueByName(attributes, NAME_ATTRIBUTE_NAME))) {
                    mrVersion = getAttributeValueByName(attributes, VALUE_ATTRIBUTE_NAME);
                }
                if ("SPARK_VERSION".equals(getAttributeValueByName(attributes, NAME_ATTRIBUTE_NAME))) {
                    sparkVersion = getAttributeValueByName(attributes, VALUE_ATTRIBUTE_NAME);
                }
                if ("SUPPORTED_SPARK_VERSION".equals(getAttributeValueByName(attributes, NAME_ATTRIBUTE_NAME))) {
                    supportedSparkVersion = getAttributeValueByName(attributes, VALUE_ATTRIBUTE_NAME);
                }

                if (isCloseList) {
                    if (sparkLocalVersion != null) {
                        // Each result is keyed by its toString text, so the same distribution
                        // found in several elements is stored once.
                        ComponentResult component = getDistributionResult(sparkLocalVersion);
                        componentVersionMap.put(component.toString(), component);
                    }
                    if (mrVersion != null) {
                        ComponentResult component = getDistributionResult(mrVersion);
                        componentVersionMap.put(component.toString(), component);
                    }
                    if (sparkVersion != null) {
                        ComponentResult component = getDistributionResult(sparkVersion);
                        componentVersionMap.put(component.toString(), component);
                    }
                    if (supportedSparkVersion != null) {
                        ComponentResult component = getDistributionResult(supportedSparkVersion);
                        componentVersionMap.put(component.toString(), component);
                    }
                }
            }
        }
        // Checked before the node branch below, so it applies to the node recorded by an earlier
        // element. Example: node tA then elementParameter name=FAMILY value=Joblets marks tA as a
        // joblet and clears the pending key, so later FAMILY parameters change nothing.
        if (isJobletNode(qName, attributes)) {
            ComponentResult component = componentVersionMap.get(lastNodeKey);
            if (component != null) {
                component.setJoblet(true);
            }
            lastNodeKey = null;

        }

        // Missing componentName or componentVersion attributes leave those fields null; a node
        // with an existing key replaces the stored entry and becomes the pending node.
        if ("node".equals(qName)) { //$NON-NLS-1$
            String componentName = null;
            String componentVersion = null;
            for (int i = 0; i < attributes.getLength(); i++) {
                if ("componentName".equals(attributes.getQName(i))) { //$NON-NLS-1$
                    componentName = attributes.getValue(i);
                }
                if ("componentVersion".equals(attributes.getQName(i))) { //$NON-NLS-1$
                    componentVersion = attributes.getValue(i);
                }
            }
            ComponentResult component = new ComponentResult();
            component.setName(componentName);
            component.setVersion(componentVersion);

            String nodeKey = component.toString();
            componentVersionMap.put(nodeKey, component);
            lastNodeKey = nodeKey;

        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Leaving the parameters block stops distribution collection until the next one opens.
        if (PARAMETER_KEY.equals(qName)) {
            isParameters = false;
        }
    }

    /**
     * True only while a node is pending and the element is an elementParameter with name=FAMILY
     * and a value containing joblet in any case; null attribute names or values count as empty
     * strings.
     */
    protected boolean isJobletNode(String nodeName, Attributes attributes) {
        if (lastNodeKey != null && ELEMENT_PARAMETER_KEY.equals(nodeName)) {
            boolean isFamily = false;
            boolean isJoblet = false;
            for (int i = 0; i < attributes.getLength(); i++) {
                String attributeName = Optional.ofNullable(attributes.getQName(i)).orElseGet(() -> "");
                String attributeValue = Optional.ofNullable(attributes.getValue(i)).orElseGet(() -> "");
                if (NAME_ATTRIBUTE_NAME.equals(attributeName) && FAMILY_ATTRIBUTE_VALUE.equals(attributeValue)) {
                    isFamily = true;
                }
                if (VALUE_ATTRIBUTE_NAME.equals(attributeName)) {
                    if (attributeValue.toLowerCase().contains(JOBLET_FAMILY_KEY.toLowerCase())) {
                        isJoblet = true;
                    }
                }
                if (isFamily && isJoblet) {
                    break;
                }
            }
            if (isFamily && isJoblet) {
                return true;
            }
        }
        return false;
    }
}
