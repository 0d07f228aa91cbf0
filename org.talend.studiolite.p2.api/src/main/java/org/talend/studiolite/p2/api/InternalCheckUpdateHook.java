package org.talend.studiolite.p2.api;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.core.service.IStudioLiteP2Service;

/**
 * The result of a check for updates as the plug-ins see it, beyond what the host is given.
 */
public interface InternalCheckUpdateHook extends IStudioLiteP2Service.CheckUpdateHook {

    boolean isFixingProfileOS();

    Collection<URI> getUpdateUris();

    Properties getPatchProperties(IProgressMonitor monitor) throws Exception;

    void setProperty(String key, Object value);

    Object getProperty(String key);

    boolean canUpdate(IProgressMonitor monitor);

    Map<IStudioLiteP2Service.ICompatibilityPriority, List<String>> getCompatibilityMessages(IProgressMonitor monitor);
}
