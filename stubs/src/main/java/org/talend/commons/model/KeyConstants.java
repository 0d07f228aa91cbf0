package org.talend.commons.model;

/**
 * Host stand-in: the host's licence keys. Its product types come from a verified licence only, so none is known here.
 */
public final class KeyConstants {

    private KeyConstants() {
    }

    public enum ProjectType {
    }
}
