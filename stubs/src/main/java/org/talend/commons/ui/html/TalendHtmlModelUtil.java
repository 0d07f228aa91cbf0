package org.talend.commons.ui.html;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Host stand-in: the host's helpers for HTML pages read as DOM.
 */
public final class TalendHtmlModelUtil {

    private TalendHtmlModelUtil() {
    }

    /**
     * @return the nodes of the list, as they are now
     */
    public static Node[] getArray(NodeList list) {
        Node[] nodes = new Node[list.getLength()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = list.item(i);
        }
        return nodes;
    }

    /**
     * @return the file name an image source ends with, e.g. "a.png" for "images/a.png"
     */
    public static String getHtmlImageFileName(String src) {
        String name = src.replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
