package org.talend.commons.ui.swt.composites;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Host stand-in: the host's panel with rounded corners and a border, whose children are laid out with FormData.
 */
public class RoundCornerGroupPanel extends Composite {

    private final int cornerSize;

    private int borderWidth = 1;

    private Color borderColor;

    public RoundCornerGroupPanel(Composite parent, int style, int cornerSize) {
        super(parent, style);
        this.cornerSize = cornerSize;
        setLayout(new FormLayout());
        addPaintListener(e -> paint(e.gc));
    }

    private void paint(GC gc) {
        Point size = getSize();
        gc.setAntialias(SWT.ON);
        gc.setBackground(getParent().getBackground());
        gc.fillRectangle(0, 0, size.x, size.y);
        gc.setBackground(getBackground());
        gc.fillRoundRectangle(0, 0, size.x - 1, size.y - 1, cornerSize, cornerSize);
        if (borderColor != null && borderWidth > 0) {
            gc.setForeground(borderColor);
            gc.setLineWidth(borderWidth);
            gc.drawRoundRectangle(0, 0, size.x - 1, size.y - 1, cornerSize, cornerSize);
        }
    }

    public void setGroupBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        redraw();
    }

    public void setGroupBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        redraw();
    }

    /**
     * @return a new colour, owned by the caller, diff steps darker (lighter for a dark colour)
     */
    public static Color createDiffColor(Color color, int diff) {
        RGB rgb = color.getRGB();
        int step = rgb.red + rgb.green + rgb.blue > 3 * 128 ? -diff : diff;
        return new Color(clamp(rgb.red + step), clamp(rgb.green + step), clamp(rgb.blue + step));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
