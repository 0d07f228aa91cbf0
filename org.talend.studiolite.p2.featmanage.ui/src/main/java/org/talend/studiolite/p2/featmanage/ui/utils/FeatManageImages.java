/*
 * Turns icon paths, resolved relative to this class, into JFace image descriptors; load failures
 * are reported and yield null.
 */
package org.talend.studiolite.p2.featmanage.ui.utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.talend.commons.exception.ExceptionHandler;

public class FeatManageImages {

    public static final String MOREINFOR = "/icons/moreInfo.png";

    public static final String HAS_UPDATE = "/icons/hasUpdate.png";//$NON-NLS-1$ 

    public static ImageDescriptor getImageDescriptor(String imageId) {
        try {
            return ImageDescriptor.createFromFile(FeatManageImages.class, imageId);
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        return null;
    }

    public static String getImageId(String id) {
        // For example "hasUpdate" gives "/icons/hasUpdate.png", the same path as HAS_UPDATE.
        return "/icons/" + id + ".png";
    }

}
