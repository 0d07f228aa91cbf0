package org.talend.studiolite.p2.featmanage.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for a connection metadata item. What a connection needs shows in its elements and in its type
 * attributes, such as an HBase database type or the cdcConns part of a connection with change data capture: each
 * element name and each value of an attribute whose name ends with "type" (any case) is recorded as a component
 * name.
 */
class ConnectionsMetadataItemHandler extends ItemHandler {

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        put(qName.substring(qName.indexOf(':') + 1));
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.getQName(i).toLowerCase().endsWith("type")) {
                put(attributes.getValue(i));
            }
        }
    }

    private void put(String name) {
        ComponentResult component = new ComponentResult();
        component.setName(name);
        componentVersionMap.put(component.toString(), component);
    }
}
