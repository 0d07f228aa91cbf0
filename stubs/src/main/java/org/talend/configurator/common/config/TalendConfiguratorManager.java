package org.talend.configurator.common.config;

import org.talend.commons.model.TalendObject;

/**
 * Host stand-in: the host's licence terms. The licence stand-in always refuses: no licence is verified here, so each
 * one counts as expired.
 */
public class TalendConfiguratorManager {

    public TalendConfiguratorManager(TalendObject talendObject) {
        // nothing is read from an unverified licence
    }

    public boolean isExpired() {
        return true;
    }
}
