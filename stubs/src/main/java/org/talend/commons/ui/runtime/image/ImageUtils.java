package org.talend.commons.ui.runtime.image;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Host stand-in: the host's image helpers.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * @return a new image, owned by the caller, with every visible pixel of the given one turned white
     */
    public static Image getWhiteImage(Image image) {
        ImageData data = image.getImageData();
        ImageData mask = data.getTransparencyType() == org.eclipse.swt.SWT.TRANSPARENCY_MASK
                || data.getTransparencyType() == org.eclipse.swt.SWT.TRANSPARENCY_PIXEL ? data.getTransparencyMask() : null;
        int white = data.palette.getPixel(new org.eclipse.swt.graphics.RGB(255, 255, 255));
        for (int x = 0; x < data.width; x++) {
            for (int y = 0; y < data.height; y++) {
                boolean visible = mask != null ? mask.getPixel(x, y) != 0
                        : data.alphaData == null || data.getAlpha(x, y) > 0;
                if (visible) {
                    data.setPixel(x, y, white);
                }
            }
        }
        return new Image(image.getDevice(), data);
    }
}
