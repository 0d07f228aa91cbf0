/*
 * Parses one item file the same way as its parent ItemComponentScanerRunnable, differing only in
 * supplying a HadoopClusterMetadataItemHandler through getHandler.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;

class HadoopMetadataItemScanerRunnable extends ItemComponentScanerRunnable {

    public HadoopMetadataItemScanerRunnable(File itemFile) {
        super(itemFile);
    }

    @Override
    ItemHandler getHandler() {
        return new HadoopClusterMetadataItemHandler();
    }

}
