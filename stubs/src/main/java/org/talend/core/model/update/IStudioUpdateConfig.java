package org.talend.core.model.update;

/**
 * Host stand-in: the update settings that the host's management server hands to the studio.
 */
public interface IStudioUpdateConfig {

    boolean isEnabled();

    IStudioUpdate getStudioUpdate();

    interface IStudioUpdate {

        String getBaseUrl();

        String getUpdateUrl();
    }
}
