/*
 * Selectable card made of a rounded panel that holds a bold radio button, a read-only description
 * with custom dot bullets on a chosen range of lines, and an optional bottom banner with an image
 * and text. Mouse-ups on the panel, the description and the banner are re-sent as MouseUp on this
 * composite. Its handler selects the radio and fires Selection so that every listener runs.
 * Selection changes swap the panel's fill and border between normal and selected colors. These
 * colors are derived lazily from the parent's background, cached in fields and disposed with this
 * widget. In dark theme no fill is derived and the borders fall back to a fixed grey.
 */
package org.talend.studiolite.p2.featmanage.ui.wizard.page;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.ColorConstants;
import org.talend.commons.ui.runtime.ITalendThemeService;
import org.talend.commons.ui.swt.composites.RoundCornerGroupPanel;
import org.talend.core.ui.CoreUIPlugin;

/**
 * The OptionGroupPanel class represents radio button group panel UI element
 *
 */
public class OptionGroupPanel extends Composite {

    /**
     * CSS id given to the banner panel and both of its labels, so the theme can style them
     * together.
     */
    private static final String CSS_BANNER_ID = "UpdateChoicePageBanner"; //$NON-NLS-1$

    private RoundCornerGroupPanel groupPanel;

    private Button selBtn;

    private String titleText;

    private String descText;

    /**
     * First description line that gets a bullet. Lines are the delimiter-separated lines of
     * descText, not wrapped rows.
     */
    private int indentStartLine;

    /**
     * Number of trailing description lines left without a bullet.
     */
    private int indentEndCount;

    private Image bannerImg;

    private Color bannerColor;

    private String bannerStr;

    /**
     * The four color fields below are created on first use by their getters, and each one derived
     * with createDiffColor gets a dispose listener.
     */
    private Color groupBackgroundColor = null;

    private Color groupBackgroundColorSelected = null;

    private Color groupBorderColor = null;

    private Color groupBorderColorSelected = null;

    /**
     * Stays false if the theme lookup fails.
     */
    private boolean isDarkTheme = false;

    public OptionGroupPanel(Composite parent, int style, String titleText, String descText, int indentStartLine, int indentEndCount,
            Image bannerImg, Color bannerColor, String bannerText) {
        super(parent, style);
        this.titleText = titleText;
        this.descText = descText;
        this.indentStartLine = indentStartLine;
        this.indentEndCount = indentEndCount;
        this.bannerImg = bannerImg;
        this.bannerColor = bannerColor;
        this.bannerStr = bannerText;

        // Any Throwable from the theme lookup is reported and leaves the light-theme colors in
        // use.
        try {
            isDarkTheme = ITalendThemeService.get().isDarkModeTheme();
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }

        this.setBackground(parent.getBackground());
        init();
    }

    /**
     * Returns null in dark theme, so the panel keeps its default background. Otherwise it derives
     * a color once, with difference 12 from the parent's background, and reuses it. It also
     * returns null if the parent has no background.
     */
    private Color getGroupBackgroundColor() {
        if (isDarkTheme) {
            return null;
        }

        if (groupBackgroundColor == null) {
            Color parentColor = this.getParent().getBackground();
            if (parentColor != null) {
                int diff = 12;
                groupBackgroundColor = RoundCornerGroupPanel.createDiffColor(parentColor, diff);
                this.addDisposeListener(new DisposeListener() {

                    @Override
                    public void widgetDisposed(DisposeEvent paramDisposeEvent) {
                        groupBackgroundColor.dispose();
                    }
                });
            }
        }

        return groupBackgroundColor;
    }

    /**
     * Derived from the unselected group background with difference 4, so it is null whenever that
     * color is null (dark theme or no parent background).
     */
    private Color getGroupBackgroundColorSelected() {
        if (isDarkTheme) {
            return null;
        }

        if (groupBackgroundColorSelected == null) {
            Color parentColor = this.getGroupBackgroundColor();
            if (parentColor != null) {
                int diff = 4;
                groupBackgroundColorSelected = RoundCornerGroupPanel.createDiffColor(parentColor, diff);
                this.addDisposeListener(new DisposeListener() {

                    @Override
                    public void widgetDisposed(DisposeEvent paramDisposeEvent) {
                        groupBackgroundColorSelected.dispose();
                    }
                });
            }
        }

        return groupBackgroundColorSelected;
    }

    /**
     * Uses difference 6 from the group background. When that background is null, the shared grey
     * constant is used instead; it is not created here, so it gets no dispose listener.
     */
    private Color getGroupBorderColor() {
        if (groupBorderColor == null) {
            Color parentColor = this.getGroupBackgroundColor();
            if (parentColor != null) {
                int diff = 6;
                groupBorderColor = RoundCornerGroupPanel.createDiffColor(parentColor, diff);
                this.addDisposeListener(new DisposeListener() {

                    @Override
                    public void widgetDisposed(DisposeEvent paramDisposeEvent) {
                        groupBorderColor.dispose();
                    }
                });
            } else {
                groupBorderColor = ColorConstants.GREY_COLOR;
            }
        }

        return groupBorderColor;
    }

    /**
     * Same scheme as the unselected border but derived from the selected background, so in dark
     * theme both borders are the same grey.
     */
    private Color getGroupBorderColorSelected() {
        if (groupBorderColorSelected == null) {
            Color parentColor = this.getGroupBackgroundColorSelected();
            if (parentColor != null) {
                int diff = 6;
                groupBorderColorSelected = RoundCornerGroupPanel.createDiffColor(parentColor, diff);
                this.addDisposeListener(new DisposeListener() {

                    @Override
                    public void widgetDisposed(DisposeEvent paramDisposeEvent) {
                        groupBorderColorSelected.dispose();
                    }
                });
            } else {
                groupBorderColorSelected = ColorConstants.GREY_COLOR;
            }
        }

        return groupBorderColorSelected;
    }

    private void init() {
        this.setLayout(new FillLayout());
        // forwards mouse-up events of child controls to this panel
        MouseAdapter dispatcher = new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                // Re-sends the click as MouseUp on this OptionGroupPanel, where the listener added
                // at the end of init selects the radio.
                notifyListeners(SWT.MouseUp, null);
            }

        };
        int cornerSize = 12;
        int borderWidth = 1;
        // The border color is set before the background. In dark theme the background getter
        // returns null, and setBackground(null) keeps the default background.
        groupPanel = new RoundCornerGroupPanel(this, SWT.NONE, cornerSize);
        groupPanel.setGroupBorderWidth(borderWidth);
        groupPanel.setGroupBorderColor(getGroupBorderColor());
        FormData fd = new FormData();
        fd.left = new FormAttachment(0);
        fd.top = new FormAttachment(0);
        fd.bottom = new FormAttachment(100);
        fd.right = new FormAttachment(100);
        groupPanel.setBackground(getGroupBackgroundColor());
        groupPanel.setBackgroundMode(SWT.INHERIT_DEFAULT);
        groupPanel.setLayoutData(fd);
        groupPanel.addMouseListener(dispatcher);

        // This is the only Button in groupPanel, and SWT groups radio buttons by parent. So
        // deselecting another panel must be done from outside, for example through
        // setGroupRadioSelection.
        selBtn = new Button(groupPanel, SWT.RADIO | SWT.WRAP);
        selBtn.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
        selBtn.setText(titleText);
        fd = new FormData();
        fd.top = new FormAttachment(0, 10);
        fd.left = new FormAttachment(0, 10);
        fd.right = new FormAttachment(100, -10);
        selBtn.setLayoutData(fd);
        selBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                onGroupRadioButtonSelection(e);
            }

        });

        StyledText details = new StyledText(groupPanel, SWT.WRAP | SWT.READ_ONLY);
        details.setEditable(false);

        details.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        details.setText(descText);
        StyleRange sr = new StyleRange();
        sr.font = JFaceResources.getFontRegistry().get(JFaceResources.DIALOG_FONT);
        sr.foreground = ColorConstants.getTableForegroundColor();
        sr.start = 0;
        // One style range over the whole description sets its font and its color.
        sr.length = descText.length();
        details.setStyleRange(sr);
        // keep the description text unselectable and without a visible caret
        details.addListener(SWT.MouseDown, event -> details.setSelection(0, 0));
        details.addListener(SWT.MouseMove, event -> details.setSelection(0, 0));
        details.addListener(SWT.KeyDown, event -> details.setSelection(0, 0));

        details.getCaret().setVisible(false);
        details.addListener(SWT.Paint, event -> details.getCaret().setVisible(false));
        details.addListener(SWT.FocusIn, event -> details.getCaret().setVisible(false));
        details.addListener(SWT.MouseDown, event -> details.getCaret().setVisible(false));

        // The bullet column width is the extent of " M " in the description font. Its height later
        // sets the dot size.
        Point point = calculateDotWidth(details);
        int indent = point.x;
        details.setLineSpacing(5);
        details.setLineWrapIndent(indentStartLine, details.getLineCount() - indentStartLine - indentEndCount, indent);
        details.setLineBullet(indentStartLine, details.getLineCount() - indentStartLine - indentEndCount,
                createBullet(getDisplay(), details, point));
        FormData detailsFd = new FormData();
        // The description sits 10 px below the radio and 20 px right of the radio's left edge.
        detailsFd.top = new FormAttachment(selBtn, 10, SWT.BOTTOM);
        detailsFd.left = new FormAttachment(selBtn, 20, SWT.LEFT);
        detailsFd.right = new FormAttachment(100, -10);
        details.setLayoutData(detailsFd);
        details.addMouseListener(dispatcher);

        // The banner fills the space from 28 px below the description to the bottom of the panel.
        // Without a banner, the description itself is pinned 30 px above the bottom instead.
        if (StringUtils.isNotBlank(bannerStr)) {
            Composite recommendedPanel = new Composite(groupPanel, SWT.NONE);
            CoreUIPlugin.setCSSId(recommendedPanel, CSS_BANNER_ID);
            fd = new FormData();
            fd.top = new FormAttachment(details, 28, SWT.BOTTOM);
            fd.left = new FormAttachment(0);
            fd.right = new FormAttachment(100);
            fd.bottom = new FormAttachment(100);
            recommendedPanel.setLayoutData(fd);
            recommendedPanel.setLayout(new FormLayout());
            recommendedPanel.setBackground(bannerColor);
            recommendedPanel.setBackgroundMode(SWT.INHERIT_DEFAULT);
            recommendedPanel.addMouseListener(dispatcher);
            Label imageLabel = new Label(recommendedPanel, SWT.NONE);
            CoreUIPlugin.setCSSId(imageLabel, CSS_BANNER_ID);
            imageLabel.addMouseListener(dispatcher);
            imageLabel.setImage(bannerImg);
            fd = new FormData();
            fd.top = new FormAttachment(0, 10);
            fd.left = new FormAttachment(0, 10);
            fd.bottom = new FormAttachment(100, -10);
            imageLabel.setLayoutData(fd);
            Label recommendLabel = new Label(recommendedPanel, SWT.WRAP);
            CoreUIPlugin.setCSSId(recommendLabel, CSS_BANNER_ID);
            recommendLabel.addMouseListener(dispatcher);
            recommendLabel.setText(bannerStr);
            recommendLabel.setForeground(ColorConstants.WHITE_COLOR);
            recommendLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
            fd = new FormData();
            // The banner text is vertically centred on the image and placed 10 px to its right.
            fd.top = new FormAttachment(imageLabel, 0, SWT.CENTER);
            fd.left = new FormAttachment(imageLabel, 10, SWT.RIGHT);
            recommendLabel.setLayoutData(fd);
        } else {
            detailsFd.bottom = new FormAttachment(100, -30);
        }
        // a click anywhere on the panel selects its radio button
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent paramMouseEvent) {
                // Acts only when the radio is not yet selected, so repeated clicks fire no extra
                // Selection events. notifyListeners is needed because setSelection alone does not
                // send one.
                if (!selBtn.getSelection()) {
                    selBtn.setSelection(true);
                    selBtn.notifyListeners(SWT.Selection, null);
                }

            }

        });
    }

    private Point calculateDotWidth(StyledText ctrl) {
        GC gc = new GC(ctrl);
        gc.setFont(ctrl.getFont());
        Point point = gc.textExtent(" M ");//$NON-NLS-1$
        gc.dispose();
        return point;
    }

    private Bullet createBullet(Display display, StyledText ctrl, Point size) {
        // create the bullet we will draw
        StyleRange style = new StyleRange();
        style.font = display.getSystemFont();
        style.foreground = ColorConstants.getTableForegroundColor();
        // Ascent and descent are 0, and the advance width equals the measured " M " width, which
        // reserves the bullet column.
        style.metrics = new GlyphMetrics(0, 0, size.x);
        Bullet bullet = new Bullet(ST.BULLET_CUSTOM, style);
        // add a listener that will draw a little oval in the bullet
        ctrl.addPaintObjectListener(event -> {
            // The paint listener is attached to the whole control, so it checks for a custom
            // bullet before drawing.
            if (event.bullet != null && event.bullet.type == ST.BULLET_CUSTOM) {
                GC gc = event.gc;
                gc.setAntialias(SWT.ON);
                // The dot diameter is 2/5 of the text height, and the dot is centred in the bullet
                // column and in the line. For example, with height 15 and a column width of 20,
                // width is 6, x is event.x + 7 and y is event.y + (ascent + descent - 6) / 2.
                int width = size.y * 2 / 5;
                gc.setBackground(event.style.foreground);
                int x = event.x + (event.bullet.style.metrics.width - width) / 2;
                int y = event.y + (event.ascent + event.descent - width) / 2;
                gc.fillOval(x, y, width, width);
            }
        });
        return bullet;
    }

    /**
     * Runs on deselection as well as on selection and restyles the panel for the current state.
     * redraw repaints the rounded border with its new color.
     */
    private void onGroupRadioButtonSelection(SelectionEvent e) {
        Color bgColor = null;
        Color bgBorderColor = null;
        if (selBtn.getSelection()) {
            bgColor = this.getGroupBackgroundColorSelected();
            bgBorderColor = this.getGroupBorderColorSelected();
        } else {
            bgColor = this.getGroupBackgroundColor();
            bgBorderColor = this.getGroupBorderColor();
        }
        groupPanel.setBackground(bgColor);
        groupPanel.setGroupBorderColor(bgBorderColor);

        groupPanel.redraw();
    }

    /**
     * Listeners added here run after the panel's own restyling listener, which was registered in
     * init.
     */
    public void addGroupRadioSelectionListener(SelectionListener listener) {
        this.selBtn.addSelectionListener(listener);
    }

    /**
     * Fires Selection only when the state actually changes, so the restyle and any outside
     * listeners run once per change and not on a repeated call.
     */
    public void setGroupRadioSelection(boolean sel) {
        boolean oldSel = selBtn.getSelection();
        if (oldSel != sel) {
            selBtn.setSelection(sel);
            selBtn.notifyListeners(SWT.Selection, null);
        }
    }

    public boolean isGroupRadioSelected() {
        return selBtn.getSelection();
    }
}
