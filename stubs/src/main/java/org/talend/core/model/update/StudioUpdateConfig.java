package org.talend.core.model.update;

/**
 * Host stand-in: the host's bean of the management server's update settings.
 */
public class StudioUpdateConfig implements IStudioUpdateConfig {

    private final boolean enabled;

    private final StudioUpdate studioUpdate;

    public StudioUpdateConfig(boolean enabled, StudioUpdate studioUpdate) {
        this.enabled = enabled;
        this.studioUpdate = studioUpdate;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public IStudioUpdate getStudioUpdate() {
        return studioUpdate;
    }

    public static class StudioUpdate implements IStudioUpdate {

        private String baseUrl;

        private final String updateUrl;

        public StudioUpdate(String baseUrl, String updateUrl) {
            this.baseUrl = baseUrl;
            this.updateUrl = updateUrl;
        }

        @Override
        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        public String getUpdateUrl() {
            return updateUrl;
        }
    }
}
