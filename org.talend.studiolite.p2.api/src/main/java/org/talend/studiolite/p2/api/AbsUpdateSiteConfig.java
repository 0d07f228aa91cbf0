/*
 * Keeps one set of update-site settings for the UpdateSiteConfig type of IStudioLiteP2Service: the
 * release URI, the update URIs, their local copies, two TMC URL strings and four flags. The public
 * setters that take a monitor write the field, then the local field, and then pass the URIs to the
 * IStudioLiteP2Core service returned by IStudioLiteP2Core.get(). The protected one-argument
 * setters only write the field, so subclasses can load values without calling the core service.
 * Getters ignore the monitor and return the fields as stored, and the flag setters change only
 * local state.
 */
package org.talend.studiolite.p2.api;

import java.net.URI;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.core.service.IStudioLiteP2Service;

public abstract class AbsUpdateSiteConfig implements IStudioLiteP2Service.UpdateSiteConfig {

    @Deprecated
    private URI releaseUri;

    @Deprecated
    private Collection<URI> updateUris;

    @Deprecated
    private URI localBaseUri;

    private Collection<URI> localUpdateUris;

    @Deprecated
    private String tmcBaseUrl;

    private String tmcUpdateUrl;

    @Deprecated
    private boolean releaseEditable = true;

    private boolean updateEditable = true;

    private boolean enableTmcUpdateSettings = false;

    private boolean overwriteTmcUpdateSettings = false;

    /**
     * Every argument is stored as given, with no null check. Collections are kept by reference, so
     * later changes the caller makes to them show through getUpdates and getLocalUpdates.
     */
    public AbsUpdateSiteConfig(URI releaseUri, Collection<URI> updateUris, URI localBaseUrl, Collection<URI> localUpdateUris,
            String tmcBaseUrl, String tmcUpdateUrl, boolean isReleaseEditable, boolean isUpdateEditable,
            boolean enableTmcUpdateSettings, boolean overwriteTmcUpdateSettings) {
        this.releaseUri = releaseUri;
        this.updateUris = updateUris;
        this.localBaseUri = localBaseUrl;
        this.localUpdateUris = localUpdateUris;
        this.tmcBaseUrl = tmcBaseUrl;
        this.tmcUpdateUrl = tmcUpdateUrl;
        this.releaseEditable = isReleaseEditable;
        this.updateEditable = isUpdateEditable;
        this.enableTmcUpdateSettings = enableTmcUpdateSettings;
        this.overwriteTmcUpdateSettings = overwriteTmcUpdateSettings;
    }

    public boolean isReleaseEditable() {
        return this.releaseEditable;
    }

    @Deprecated
    public void setReleaseEditable(boolean releaseEditable) {
        this.releaseEditable = releaseEditable;
    }

    public boolean isUpdateEditable() {
        return this.updateEditable;
    }

    public void setUpdateEditable(boolean updateEditable) {
        this.updateEditable = updateEditable;
    }

    @Deprecated
    public String getTmcRelease(IProgressMonitor monitor) throws Exception {
        return this.tmcBaseUrl;
    }

    @Override
    public String getTmcUpdate(IProgressMonitor monitor) throws Exception {
        return this.tmcUpdateUrl;
    }

    @Deprecated
    public URI getRelease(IProgressMonitor monitor) throws Exception {
        return this.releaseUri;
    }

    @Deprecated
    public void setRelease(IProgressMonitor monitor, URI uri) throws Exception {
        this.releaseUri = uri;
        // releaseUri is written before this call, and setLocalRelease writes localBaseUri before
        // it reaches the core. So if IStudioLiteP2Core.get() or setReleaseUri throws, both fields
        // already hold the new URI while the core service still has the old one.
        this.setLocalRelease(monitor, uri);
    }

    @Deprecated
    protected void setRelease(URI uri) {
        this.releaseUri = uri;
    }

    @Deprecated
    public URI getLocalRelease(IProgressMonitor monitor) throws Exception {
        return this.localBaseUri;
    }

    @Deprecated
    public void setLocalRelease(IProgressMonitor monitor, URI uri) throws Exception {
        this.localBaseUri = uri;

        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        p2.setReleaseUri(uri);
    }

    @Deprecated
    protected void setLocalRelease(URI uri) throws Exception {
        this.localBaseUri = uri;
    }

    public Collection<URI> getUpdates(IProgressMonitor monitor) throws Exception {
        return this.updateUris;
    }

    /**
     * Follows the same chain as setRelease: updateUris, then localUpdateUris, then
     * IStudioLiteP2Core.setUpdateUris, all with the same collection instance.
     */
    public void setUpdates(IProgressMonitor monitor, Collection<URI> uris) throws Exception {
        this.updateUris = uris;
        this.setLocalUpdates(monitor, uris);
    }

    protected void setUpdates(Collection<URI> uris) {
        this.updateUris = uris;
    }

    @Override
    public Collection<URI> getLocalUpdates(IProgressMonitor monitor) throws Exception {
        return this.localUpdateUris;
    }

    public void setLocalUpdates(IProgressMonitor monitor, Collection<URI> uris) throws Exception {
        this.localUpdateUris = uris;

        // The core service is looked up again on every call instead of being held in a field.
        IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
        p2.setUpdateUris(uris);
    }

    protected void setLocalUpdates(Collection<URI> uris) throws Exception {
        this.localUpdateUris = uris;
    }

    @Override
    public boolean isEnableTmcUpdateSettings(IProgressMonitor monitor) throws Exception {
        return this.enableTmcUpdateSettings;
    }

    /**
     * Unlike the URI setters, this does not reach the core service. The TMC URL strings have no
     * setter here, so they are set only through the constructor.
     */
    public void enableTmcUpdateSettings(IProgressMonitor monitor, boolean enable) throws Exception {
        this.enableTmcUpdateSettings = enable;
    }

    @Override
    public boolean isOverwriteTmcUpdateSettings(IProgressMonitor monitor) throws Exception {
        return this.overwriteTmcUpdateSettings;
    }

    public void overwriteTmcUpdateSettings(IProgressMonitor monitor, boolean overwrite) throws Exception {
        this.overwriteTmcUpdateSettings = overwrite;
    }
}
