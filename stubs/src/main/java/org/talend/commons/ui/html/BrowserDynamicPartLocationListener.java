package org.talend.commons.ui.html;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.program.Program;

/**
 * Host stand-in: the host's listener for pages shown in an SWT Browser; web links open in the system browser
 * instead of replacing the page.
 */
public class BrowserDynamicPartLocationListener implements LocationListener {

    @Override
    public void changing(LocationEvent event) {
        String location = event.location;
        if (location != null && (location.startsWith("http:") || location.startsWith("https:"))) {
            event.doit = false;
            Program.launch(location);
        }
    }

    @Override
    public void changed(LocationEvent event) {
        // nothing to do once a page is shown
    }
}
