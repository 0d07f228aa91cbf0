/*
 * Shows a small workbench notification popup announcing an available update. It carries two links:
 * one closes the popup and opens the feature management wizard, the other opens release notes in
 * an external browser. Once the popup is built, a background thread fills a shared synchronized
 * map with update messages read from the latest update properties. The release-note link builds
 * its URL from that map when clicked, so it sees only what the loader has stored by then. The
 * static show and checkUpdate methods only decide whether an update exists; they do not open the
 * popup themselves.
 */
package org.talend.studiolite.p2.featmanage.ui.dialog;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.nofitication.ArrangedNotificationPopup;
import org.talend.core.service.IRemoteService;
import org.talend.core.ui.branding.IBrandingService;
import org.talend.studiolite.p2.api.IMultipleCheckUpdateHook;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.featmanage.ui.handler.ShowFeatManageUIWizardHandler;
import org.talend.studiolite.p2.featmanage.ui.i18n.Messages;
import org.talend.studiolite.p2.featmanage.ui.utils.FeatManageUtils;

public class NotificationPopUp extends ArrangedNotificationPopup {

    /**
     * Written by the loader thread in loadData and read on the UI thread by the release-note link,
     * which is why the map is wrapped as synchronized.
     */
    private final Map<String, Object> returnValues = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Auto-close delay in milliseconds used by the no-argument constructor: 1 * 60 * 60 * 1000 =
     * 3,600,000 ms, which the static block below may replace once at class load.
     */
    private static long DELAY_CLOSE_DURATION = 1 * 60 * 60 * 1000; // 1 hour

    static {
        // Runs once when the class loads: with a remote connection the delay becomes 6 * 60 * 1000
        // = 360,000 ms; any failure is logged and the one-hour default stays.
        try {
            IRemoteService remoteService = IRemoteService.get();
            if (remoteService != null && remoteService.isRemotesConnection()) {
                DELAY_CLOSE_DURATION = 6 * 60 * 1000; // 6 minutes
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
    }

    public NotificationPopUp() {
        // No trim, tool-window style and no focus, so the popup does not take keyboard focus from
        // the workbench.
        super(PlatformUI.getWorkbench().getDisplay(), SWT.NO_TRIM | SWT.TOOL | SWT.NO_FOCUS);
        super.setDelayClose(DELAY_CLOSE_DURATION);
    }

    /**
     * Lets a caller choose its own auto-close delay in milliseconds instead of the class default.
     */
    public NotificationPopUp(long closeDuration) {
        super(PlatformUI.getWorkbench().getDisplay(), SWT.NO_TRIM | SWT.TOOL | SWT.NO_FOCUS);
        super.setDelayClose(closeDuration);
    }

    @Override
    protected String getPopupShellTitle() {
        return Messages.getString("Notification.UpdateManager.title"); //$NON-NLS-1$
    }

    @Override
    protected void createControl(Composite rootParent) {
        Link link = new Link(rootParent, SWT.WRAP);
        link.setBackground(rootParent.getBackground());
        String linkUpdateMsg = Messages.getString("Notification.UpdateManager.linkBtnUpdateAvailable");
        final String MSG_LINK_UPDATE = "<a>" + linkUpdateMsg + "</a>"; //$NON-NLS-1$//$NON-NLS-2$

        // The anchor text is passed as an argument into the localized sentence, so only that
        // inserted part of the sentence is clickable.
        link.setText(Messages.getString("Notification.UpdateManager.linkBtnUpdate", MSG_LINK_UPDATE)); //$NON-NLS-1$
        link.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                ShowFeatManageUIWizardHandler handler = new ShowFeatManageUIWizardHandler();
                handler.setFromNotificationPopup(true);
                try {
                    // The popup is closed before the wizard opens; the handler is marked as
                    // launched from this popup and executed with a null event.
                    close();
                    handler.execute(null);
                } catch (ExecutionException exception) {
                    ExceptionHandler.process(exception);
                }
            }

        });
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        // A width hint of 380 pixels gives the wrapping link a fixed preferred width, so long text
        // breaks into lines instead of widening the popup.
        gridData.widthHint = 380;
        link.setLayoutData(gridData);

        Link linkMore = new Link(rootParent, SWT.WRAP);
        linkMore.setBackground(rootParent.getBackground());
        String linkMoreMsg = Messages.getString("Notification.UpdateManager.linkBtnMore");
        final String MSG_LINK_MORE = "<a>" + linkMoreMsg + "</a>"; //$NON-NLS-1$//$NON-NLS-2$
        linkMore.setText(MSG_LINK_MORE + "."); //$NON-NLS-1$
        linkMore.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
                    IWebBrowser browser = support.getExternalBrowser();
                    // The URL comes from the loaded update messages; if building or opening it
                    // throws, the error is logged and the popup stays open, because close runs
                    // only after openURL succeeds.
                    browser.openURL(new URL(FeatManageUtils.getUpdateReleaseNoteURL(returnValues)));
                    close();
                } catch (Exception exception) {
                    ExceptionHandler.process(exception);
                }

            }
        });

    }

    @Override
    protected void afterCreate() {
        // Starts the asynchronous load only after the popup's controls exist.
        loadData();
    }

    private void loadData() {
        // The read runs on its own thread, named by a localized message, so the UI thread is not
        // blocked while update properties and messages are fetched.
        new Thread(Messages.getString("FeatManageUpdateWizardPage.loaddata")) { //$NON-NLS-1$

            @Override
            public void run() {
                try {
                    IProgressMonitor monitor = new NullProgressMonitor();
                    // Clearing happens before the new values are computed, so an earlier result is
                    // dropped and, if reading throws, the map stays empty.
                    returnValues.clear();
                    returnValues.putAll(P2Util.readUpdateMessages(monitor,
                            IStudioLiteP2Update.get().getLatestUpdateProps(monitor, true)));
                } catch (Exception e) {
                    ExceptionHandler.process(e);
                }
            }
        }.start();
    }

    /**
     * Returns false without checking for updates unless the branding reports Talend; otherwise
     * returns the result of checkUpdate.
     */
    public static boolean show() {
        if (!IBrandingService.get().isPoweredbyTalend()) {
            return false;
        }
        return checkUpdate();
    }

    /**
     * Checks every branch with a null monitor; the result is true only when a hook comes back and
     * reports an update, while a null hook or any logged exception gives false.
     */
    public static boolean checkUpdate() {
        try {
            IMultipleCheckUpdateHook updateHook = IStudioLiteP2Update.get()
                    .checkUpdateForAllBranches(new NullProgressMonitor(), true);
            if (updateHook != null && updateHook.hasUpdate()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandler.process(e);
        }
        return false;
    }
}
