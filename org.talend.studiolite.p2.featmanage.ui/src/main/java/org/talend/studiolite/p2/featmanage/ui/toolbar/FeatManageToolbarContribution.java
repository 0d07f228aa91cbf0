/*
 * Contributes a workbench-window toolbar control that shows a Feature Manager update indicator,
 * and lets other code switch that indicator through the IFeatManageToolbarHook callback.
 * createControl builds a FeatureManagerToolbar and, on macOS, adds hover colouring to the
 * enclosing SWT ToolBar. The most recently constructed contribution is kept in a static field, so
 * callers reach it through getInstance and call highlightUpdate, which passes the flag to the
 * control on the UI thread.
 */
package org.talend.studiolite.p2.featmanage.ui.toolbar;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.talend.commons.ui.runtime.ITalendThemeService;
import org.talend.commons.utils.system.EnvironmentUtils;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;

public class FeatManageToolbarContribution extends WorkbenchWindowControlContribution
        implements IStudioLiteP2FeatManageUI.IFeatManageToolbarHook {

    private static final Logger log = Logger.getLogger(FeatManageToolbarContribution.class);

    /**
     * Set by each constructor call, so it holds the newest contribution; it is null until one has
     * been constructed.
     */
    private static FeatManageToolbarContribution instance;

    private FeatureManagerToolbar featManageToolbar;

    public FeatManageToolbarContribution() {
        instance = this;
    }

    @Override
    protected Control createControl(Composite parent) {
        parent.getParent().setRedraw(true);
        featManageToolbar = new FeatureManagerToolbar(parent, SWT.NONE);

        if (EnvironmentUtils.isMacOsSytem()) {// change the toolbar background on mouse over in MacOS
            // The instanceof test alone already excludes null; any parent that is not a ToolBar
            // gets no hover handling.
            if (parent.getParent() != null && parent.getParent() instanceof ToolBar) {
                final ToolBar toolbar = (ToolBar) parent.getParent();
                // Captured once so that MouseExit can restore the colour the toolbar had when this
                // control was created.
                final Color defaultBgColor = toolbar.getBackground();
                final Color mouseOverBgColor = new Color(null, 206, 223, 244);
                final Color mouseOverDarkBgColor = ITalendThemeService.getColor("org.talend.designer.core.darkColor")
                        .orElse(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
                // The theme is read once here, so a later theme switch is not seen by these
                // listeners.
                boolean isDarkTheme = ITalendThemeService.get() != null && ITalendThemeService.get().isDarkModeTheme();

                toolbar.addListener(SWT.MouseEnter, new Listener() {

                    @Override
                    public void handleEvent(Event event) {
                        // In dark mode the items are recoloured too, and MouseExit resets them; in
                        // light mode only the toolbar background changes.
                        if (isDarkTheme) {
                            toolbar.setBackground(mouseOverDarkBgColor);
                            for (ToolItem item : toolbar.getItems()) {
                                item.setBackground(mouseOverDarkBgColor);
                            }
                        } else {
                            toolbar.setBackground(mouseOverBgColor);
                        }
                    }
                });
                toolbar.addListener(SWT.MouseExit, new Listener() {

                    @Override
                    public void handleEvent(Event event) {
                        toolbar.setBackground(defaultBgColor);
                        if (isDarkTheme) {
                            for (ToolItem item : toolbar.getItems()) {
                                item.setBackground(defaultBgColor);
                            }
                        }
                    }
                });

                // Only the colour built here with new Color is disposed; the default and dark
                // colours come from elsewhere and are left alone.
                toolbar.addDisposeListener(new DisposeListener() {

                    @Override
                    public void widgetDisposed(DisposeEvent e) {
                        if (mouseOverBgColor != null && !mouseOverBgColor.isDisposed()) {
                            mouseOverBgColor.dispose();
                        }
                    }
                });
            }
        }

        return featManageToolbar;
    }

    public static FeatManageToolbarContribution getInstance() {
        return instance;
    }

    @Override
    public void highlightUpdate(boolean highlight) {
        // return directly if not showing
        if (!isVisible()) {
            return;
        }
        // isVisible is checked on the caller's thread, but the update runs later on the UI thread,
        // by which time the control may be disposed or never created, hence the second check and a
        // log line instead of an exception.
        Display.getDefault().asyncExec(() -> {
            if (featManageToolbar != null && !featManageToolbar.isDisposed()) {
                featManageToolbar.highlight(highlight);
            } else {
                log.info("Feature Manager toolbar is disposed, can't update highlight status, is null: "
                        + (featManageToolbar == null));
            }
        });
    }

    /**
     * createControl reassigns featManageToolbar each time it runs, so highlightUpdate targets the
     * latest control.
     */
    @Override
    public boolean isDynamic() {
        return true;
    }

}
