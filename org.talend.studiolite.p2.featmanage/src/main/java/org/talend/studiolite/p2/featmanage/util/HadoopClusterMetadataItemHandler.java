package org.talend.studiolite.p2.featmanage.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for a hadoop cluster metadata item. A cluster names the distribution version it runs on, as a process
 * names its spark or map-reduce version: the value of each attribute whose name ends with "version" (any case) is
 * recorded as a distribution.
 */
class HadoopClusterMetadataItemHandler extends ItemHandler {

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.getQName(i).toLowerCase().endsWith("version")) {
                ComponentResult component = getDistributionResult(attributes.getValue(i));
                componentVersionMap.put(component.toString(), component);
            }
        }
    }
}
