/*
 * Runs the parent's item component scan on one file, plugging in a RouteItemHandler as its
 * handler.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;

class RouteItemComponentScanerRunnable extends ItemComponentScanerRunnable {

    public RouteItemComponentScanerRunnable(final File itemFile) {
        super(itemFile);
    }

    @Override
    ItemHandler getHandler() {
        // Each call builds a fresh handler; none is cached or shared between calls.
        return new RouteItemHandler();
    }

}
