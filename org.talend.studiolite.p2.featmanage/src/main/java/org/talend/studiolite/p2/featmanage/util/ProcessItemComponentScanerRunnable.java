/*
 * Scans one process item file by supplying a ProcessItemHandler to the inherited item scanning.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;

class ProcessItemComponentScanerRunnable extends ItemComponentScanerRunnable {

    public ProcessItemComponentScanerRunnable(File itemFile) {
        super(itemFile);
    }

    @Override
    ItemHandler getHandler() {
        return new ProcessItemHandler();
    }
}
