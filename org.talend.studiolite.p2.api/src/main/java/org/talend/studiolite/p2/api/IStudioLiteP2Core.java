/*
 * Declares the core p2 service of the studio. It covers the release and update site URIs, the
 * default, current and target profiles, and the p2 provisioning parts: agent, profile registry,
 * session, context, planner, engine and configurator. It also covers file downloads from
 * repositories, TMC update setup and the remove-M2 choice. Callers reach an implementation through
 * the static get(), which delegates to P2Util.getServiceImpl with this interface's class.
 * AbsUpdateSiteConfig uses it this way to push release and update URIs after its own fields
 * change.
 */
package org.talend.studiolite.p2.api;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.provisional.configurator.Configurator;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.talend.core.model.update.IStudioUpdateConfig;
import org.talend.core.service.IStudioLiteP2Service;

/**
 * Core P2 service.
 *
 */
public interface IStudioLiteP2Core extends IStudioLiteService {

    /**
     * Return the base release url of the current profile.
     *
     */
    @Deprecated
    public URI getReleaseUri() throws Exception;

    /**
     * @return The base release URL of the current profile.
     */
    @Deprecated
    public URI getReleaseUri(boolean customIfAllowed) throws Exception;

    /**
     * Set the base release URL of the current profile.
     */
    @Deprecated
    public void setReleaseUri(URI releaseUri) throws Exception;

    @Deprecated
    public void setCustomReleaseUri(URI uri) throws Exception;

    /**
     * The update-URI group mirrors the deprecated release-URI group above: there are two getters,
     * one taking the customIfAllowed flag, and separate setters for custom and regular values.
     */
    public Collection<URI> getUpdateUris() throws Exception;

    public Collection<URI> getUpdateUris(boolean customIfAllowed) throws Exception;

    public void setCustomUpdateUris(Collection<URI> uris) throws Exception;

    /**
     * AbsUpdateSiteConfig.setLocalUpdates passes its collection here unchanged, right after
     * storing it in its own field.
     */
    public void setUpdateUris(Collection<URI> updateUris) throws Exception;

    public String getDefaultProfileId();

    public void setDefaultProfileId(String profileId);

    /**
     * Each provisioning part has a getter that declares Exception and a setter that declares no
     * checked exception, so a caller can pass in an instance it already holds.
     */
    public IProvisioningAgent getP2Agent() throws Exception;

    public void setP2Agent(IProvisioningAgent p2Agent);

    public IProfileRegistry getProfileRegistry(IProgressMonitor monitor) throws Exception;

    public IProfileRegistry getDefaultProfileRegistry(IProgressMonitor monitor) throws Exception;

    public void setProfileRegistry(IProfileRegistry profileRegistry);

    public IProfile getDefaultProfile(IProgressMonitor monitor) throws Exception;

    public IProfile getCurrentProfile(IProgressMonitor monitor) throws Exception;

    public IProfile getTargetProfile(IProgressMonitor monitor, String id) throws Exception;

    public ProvisioningSession getSession() throws Exception;

    public void setSession(ProvisioningSession p2Session);

    @Deprecated
    public ProvisioningContext getContext() throws Exception;

    public void setContext(ProvisioningContext p2Context);

    public IPlanner getPlanner() throws Exception;

    public void setPlanner(IPlanner planner);

    public IEngine getEngine() throws Exception;

    public void setEngine(IEngine engine);

    public Configurator getConfigurator() throws Exception;

    public void setConfigurator(Configurator configurator);

    public URL getBundlesInfoURL() throws Exception;

    /**
     * Return the base release url of the current profile.
     */
    @Deprecated
    public String getOfficialOriginal() throws Exception;

    /**
     * Return the latest update url
     */
    public String getOfficialUpdate() throws Exception;

    /**
     * The result type is the UpdateSiteConfig interface that AbsUpdateSiteConfig implements.
     */
    public IStudioLiteP2Service.UpdateSiteConfig getUpdateSiteConfig(IProgressMonitor monitor) throws Exception;

    /**
     * Set the patch installation sites.
     */
    public void setLocalPatches(Collection<String> patchSites) throws Exception;

    /**
     * Download the P2 index file from a remote repository (generally HTTP).
     */
    public Map<URI, File> getIndexFileFromP2(IProgressMonitor monitor, URI site, String indexName) throws Exception;

    /**
     * Download a file from a remote repository (generally HTTP).
     */
    public Map<URI, File> getFileFromP2(IProgressMonitor monitor, URI site, String path) throws Exception;

    /**
     * Reload the remote updates sites.
     */
    public void reloadP2Sites(IProgressMonitor monitor) throws Exception;
    
    public void setupTmcUpdate(IProgressMonitor monitor, IStudioUpdateConfig config) throws Exception;
    
    public boolean removeM2();
    
    /**
     * Store the remove M2 selection.
     */
    public void saveRemoveM2(boolean selection);

    /**
     * isCompatibleUpdate and getCompatibleMessage take the same Properties argument, so a caller
     * can ask for the message using the same set it just tested.
     */
    public boolean isCompatibleUpdate(Properties updateConfig) throws Exception;

    public String getCompatibleMessage(Properties updateConfig) throws Exception;
    
    /**
     * Being static, it needs no instance. It returns whatever P2Util.getServiceImpl yields for
     * this interface and passes on any exception that call throws.
     */
    public static IStudioLiteP2Core get() throws Exception {
        return P2Util.getServiceImpl(IStudioLiteP2Core.class);
    }
}
