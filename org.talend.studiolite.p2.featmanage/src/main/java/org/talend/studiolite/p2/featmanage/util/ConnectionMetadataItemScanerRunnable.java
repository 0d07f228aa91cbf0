/*
 * Parses one item file the same way as its parent ItemComponentScanerRunnable, differing only in
 * supplying a ConnectionsMetadataItemHandler through getHandler.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;

class ConnectionMetadataItemScanerRunnable extends ItemComponentScanerRunnable {

    public ConnectionMetadataItemScanerRunnable(File itemFile) {
        super(itemFile);
    }

    @Override
    ItemHandler getHandler() {
        return new ConnectionsMetadataItemHandler();
    }

}
