package org.talend.studiolite.p2.featmanage.util;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;

/**
 * Scans one item file of a project: parses it with the handler of its kind of item and keeps what the handler found.
 * An item that can't be read or parsed is logged and gives nothing.
 */
abstract class ItemComponentScanerRunnable implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ItemComponentScanerRunnable.class);

    private final File itemFile;

    private ItemHandler handler;

    ItemComponentScanerRunnable(File itemFile) {
        this.itemFile = itemFile;
    }

    abstract ItemHandler getHandler();

    @Override
    public void run() {
        handler = getHandler();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(itemFile, handler);
        } catch (Exception e) {
            LOGGER.error("Can't scan the item " + itemFile, e);
        }
    }

    /**
     * @return the components found by run(), keyed by their text
     */
    public Map<String, ComponentResult> getComponentVersionMap() {
        return handler == null ? Collections.emptyMap() : handler.getComponentVersionMap();
    }
}
