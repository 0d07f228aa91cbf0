package host.stubs;

import org.talend.commons.ui.runtime.ITalendThemeService;

/**
 * Host stand-in: the host's theme service, registered as a service. The host stand-in's workbench sets no CSS theme,
 * so its theme is the light default.
 */
public class ThemeService implements ITalendThemeService {

    @Override
    public boolean isDarkModeTheme() {
        return false;
    }
}
