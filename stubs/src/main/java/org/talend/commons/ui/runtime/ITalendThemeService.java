package org.talend.commons.ui.runtime;

import java.util.Optional;

import org.eclipse.swt.graphics.Color;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's theme service (registered by host.stubs.ThemeService).
 */
public interface ITalendThemeService {

    boolean isDarkModeTheme();

    /**
     * @return the colour the host's CSS theme gives to the key; the host stand-in's workbench has no CSS theme, so none
     */
    static Optional<Color> getColor(String cssKey) {
        return Optional.empty();
    }

    static ITalendThemeService get() {
        return HostServices.get(ITalendThemeService.class);
    }
}
