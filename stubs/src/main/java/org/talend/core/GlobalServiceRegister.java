package org.talend.core;

import host.stubs.HostServices;

/**
 * Host stand-in: the host's register of services, in the OSGi service registry.
 */
public final class GlobalServiceRegister {

    private static final GlobalServiceRegister DEFAULT = new GlobalServiceRegister();

    private GlobalServiceRegister() {
    }

    public static GlobalServiceRegister getDefault() {
        return DEFAULT;
    }

    public boolean isServiceRegistered(Class<?> type) {
        return HostServices.get(type) != null;
    }

    public <T> T getService(Class<T> type) {
        return HostServices.get(type);
    }
}
