/*
 * Declares the update service the studio's plug-ins call: checks of the update sites, reading of
 * patch properties, and the preference that carries an update over to the next launch.
 * Implementations are found through get(). Because the type extends IStudioLiteService, they go
 * through its init and dispose life cycle.
 */
package org.talend.studiolite.p2.api;

import java.net.URI;
import java.util.Collection;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.core.service.IStudioLiteP2Service;

/**
 * Update service: checks the update sites, keeps the continuation of an update across restarts.
 */
public interface IStudioLiteP2Update extends IStudioLiteService {

    void clearCheckUpdateCache();

    IStudioLiteP2Service.CheckUpdateHook checkForUpdate(IProgressMonitor monitor, boolean reuseCache) throws Exception;

    /**
     * The returned hook, as MultipleCheckUpdateHookImpl keeps it, holds one check result per
     * branch type and reports an update when any of them has one.
     */
    IMultipleCheckUpdateHook checkUpdateForAllBranches(IProgressMonitor monitor, boolean reuseCache) throws Exception;

    /**
     * @return the patch properties of the latest update, or null
     */
    @Deprecated
    Properties getLatestUpdateProps(IProgressMonitor monitor, boolean reuseCache) throws Exception;

    /**
     * Unlike getLatestUpdateProps, the caller names the sites to read, and no reuseCache flag is
     * taken.
     */
    Properties readLatestUpdateProps(IProgressMonitor monitor, Collection<URI> updateUris) throws Exception;

    Properties getTmcUpdateProps(IProgressMonitor monitor, boolean reuseCache) throws Exception;

    void cleanUninstalledBundles(IProgressMonitor monitor);

    void registCheckUpdateListener(IStudioLiteP2Service.AbsCheckUpdateListener listener) throws Exception;

    void unregistCheckUpdateListener(IStudioLiteP2Service.AbsCheckUpdateListener listener) throws Exception;

    String checkLowerThanStudioVersion(IProgressMonitor monitor) throws Exception;

    boolean isContinueUpdateByPref();

    void applyUpdateSettingsFromContinueUpdatePref() throws Exception;

    void addContinueUpdateToPref(InternalCheckUpdateHook hook) throws Exception;

    void cleanContinueUpdateFromPref();

    public static IStudioLiteP2Update get() throws Exception {
        // Each call asks P2Util.getServiceImpl for the implementation, and a failed lookup comes
        // out as the thrown exception.
        return P2Util.getServiceImpl(IStudioLiteP2Update.class);
    }
}
