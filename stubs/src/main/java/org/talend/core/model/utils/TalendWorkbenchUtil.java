package org.talend.core.model.utils;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

/**
 * Host stand-in: the host's workbench helpers.
 */
public final class TalendWorkbenchUtil {

    private TalendWorkbenchUtil() {
    }

    /**
     * @return the title of the workbench window: the product's name
     */
    public static String getWorkbenchWindowTitle() {
        IProduct product = Platform.getProduct();
        return product == null || product.getName() == null ? "" : product.getName();
    }
}
