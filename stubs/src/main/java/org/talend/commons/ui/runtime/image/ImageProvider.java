package org.talend.commons.ui.runtime.image;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Host stand-in: the host's image cache. Each icon is made once on the UI thread and made again if a caller disposed
 * it.
 */
public final class ImageProvider {

    private static final Map<EImage, Image> CACHE = new EnumMap<>(EImage.class);

    private ImageProvider() {
    }

    public static synchronized Image getImage(EImage icon) {
        Image image = CACHE.get(icon);
        if (image == null || image.isDisposed()) {
            Display display = Display.getDefault();
            Image system = display.getSystemImage(icon.systemIcon);
            image = new Image(display, system.getImageData().scaledTo(icon.size, icon.size));
            CACHE.put(icon, image);
        }
        return image;
    }
}
