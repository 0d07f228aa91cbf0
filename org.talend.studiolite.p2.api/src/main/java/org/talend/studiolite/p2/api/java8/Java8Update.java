/*
 * Works out whether this installation follows the rolling "latest" update site and, if so, returns
 * the URL of a fixed update site compatible with Java 8, or null. It checks the update site config
 * and the configured update URIs, then downloads a small properties file through ECF file
 * transfer. A listener running on the transfer side writes the bytes into a shared buffer, records
 * success or the failure in shared holders, and releases a latch. The calling thread waits on that
 * latch for up to one minute before reading the holders. Failures while waiting or parsing are
 * logged and give null, and a 404 gives null without logging.
 */
package org.talend.studiolite.p2.api.java8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ecf.core.ContainerFactory;
import org.eclipse.ecf.core.IContainer;
import org.eclipse.ecf.core.security.ConnectContextFactory;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.filetransfer.IFileTransferListener;
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.ecf.filetransfer.events.IFileTransferEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.identity.FileIDFactory;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.equinox.internal.p2.repository.Credentials;
import org.eclipse.equinox.p2.core.UIServices;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;

public class Java8Update {

    private static final Logger log = Logger.getLogger(Java8Update.class);

    /**
     * Checks whether the official rolling "latest" update site is in use and, if so, fetches the version of "latest"
     * that can be upgraded to a java8 compatible version.
     * 
     * @return the java8 compatible update url, or null if none applies or it could not be retrieved
     */
    public String getUpdateUrlForJava8(IProgressMonitor monitor) throws Exception {
        IStudioLiteP2Service.UpdateSiteConfig updateSiteConfig = IStudioLiteP2Service.get().getUpdateSiteConfig(monitor);
        // No URL is offered while isEnableTmcUpdateSettings is true, unless
        // isOverwriteTmcUpdateSettings is also true.
        if (updateSiteConfig.isEnableTmcUpdateSettings(monitor) && !updateSiteConfig.isOverwriteTmcUpdateSettings(monitor)) {
            return null;
        }
        // The root can be replaced through the lite.updateRoot system property, so the match below
        // follows that override.
        String latestUrlStr = getStudio8UpdateRoot() + "/latest";
        final Collection<URI> updateUris = IStudioLiteP2Core.get().getUpdateUris();
        boolean hasOfficialLatest = updateUris.stream().anyMatch(uri -> {
            String curUri = uri.toString();
            // One trailing slash is removed and the comparison ignores case, so root + "/LATEST/"
            // matches root + "/latest".
            if (curUri.endsWith("/")) {
                curUri = curUri.substring(0, curUri.length() - 1);
            }
            return curUri.equalsIgnoreCase(latestUrlStr);
        });

        if (!hasOfficialLatest) {
            // it means we're not using the official latest.
            return null;
        }

        // The properties file in this fixed folder names the version that Java 8 installations
        // should move to.
        String java8UriStr = getStudio8UpdateRoot() + "/R2024-12";
        String java8UriLatestFileStr = java8UriStr + "/latest-java8.properties";

        URI java8Uri = new URI(java8UriLatestFileStr);

        final IContainer container = ContainerFactory.getDefault().createContainer();
        final IRetrieveFileTransferContainerAdapter fileTransferAdapter = container
                .getAdapter(IRetrieveFileTransferContainerAdapter.class);
        // The file ID must be built in the adapter's own retrieve namespace for the request to be
        // accepted.
        IFileID fileID = FileIDFactory.getDefault().createFileID(fileTransferAdapter.getRetrieveNamespace(), java8Uri);

        // Credentials already stored for this location are reused; when there are none the context
        // stays null and the request is sent without authentication.
        UIServices.AuthenticationInfo authInfo = Credentials.forLocation(java8Uri, false, null);
        IConnectContext context = authInfo == null ? null : ConnectContextFactory
                .createUsernamePasswordConnectContext(authInfo.getUserName(), authInfo.getPassword());

        // setup authentication
        fileTransferAdapter.setConnectContextForAuthentication(context);

        // This buffer is filled from the listener and read only after the latch is released, and
        // countDown/await orders those accesses.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // synchronization object to wait for file retrieval
        final CountDownLatch latch = new CountDownLatch(1);
        // remember if file retrieval succeeded or not
        final AtomicBoolean succeed = new AtomicBoolean(false);

        // remember exception caught at file retrieval time (if any)
        final Throwable[] ex = new Throwable[1];

        // do retrieve
        fileTransferAdapter.sendRetrieveRequest(fileID, new IFileTransferListener() {

            // Only start and done events are handled; any other transfer event is ignored.
            public void handleTransferEvent(IFileTransferEvent transferEvent) {
                if (transferEvent instanceof IIncomingFileTransferReceiveStartEvent) {
                    try {
                        IIncomingFileTransferReceiveStartEvent receiveEvent = (IIncomingFileTransferReceiveStartEvent) transferEvent;
                        // actually accept file
                        receiveEvent.receive(out);
                    } catch (Throwable e) {
                        // If accepting the download throws, the latch is released here, succeed
                        // stays false, and the waiting thread rethrows this error.
                        ex[0] = e;
                        // making sure we signal the caller via latch
                        latch.countDown();
                    }
                } else if (transferEvent instanceof IIncomingFileTransferReceiveDoneEvent) {
                    IIncomingFileTransferReceiveDoneEvent doneEvent = (IIncomingFileTransferReceiveDoneEvent) transferEvent;
                    // A 404 means no properties file is published, so no error is recorded and the
                    // caller returns null without logging.
                    boolean is404 = false;
                    Exception eventEx = doneEvent.getException();
                    if (eventEx != null) {
                        if (eventEx instanceof IncomingFileTransferException) {
                            IncomingFileTransferException transEx = (IncomingFileTransferException) eventEx;
                            int errorCode = transEx.getErrorCode();
                            if (HttpURLConnection.HTTP_NOT_FOUND == errorCode) {
                                is404 = true;
                            }
                        }
                        if (!is404) {
                            // set throwable
                            ex[0] = eventEx;
                        }
                    } else {
                        // set success
                        succeed.set(true);
                    }
                    // make await release
                    latch.countDown();
                    // Cleanup runs only after the latch is released, so the caller is not delayed,
                    // and cleanup errors are logged without changing the result.
                    try {
                        container.disconnect();
                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                    }
                    try {
                        container.dispose();
                    } catch (Throwable e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }, null);

        // wait for completion
        try {
            // The wait is 1 * 60 * 1000 = 60000 ms; the TimeoutException is caught below, logged,
            // and null is returned.
            if (!latch.await(1 * 60 * 1000, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException();
            }

            if (!succeed.get()) {
                if (ex[0] != null) {
                    // A recorded failure is rethrown so the catch below logs it with its stack
                    // trace.
                    throw ex[0];
                }
                // retrieve failed
                return null;
            }

            // SUCCESS...now parse bytes
            Properties props = new Properties();
            // Properties.load(InputStream) decodes the downloaded bytes as ISO 8859-1.
            props.load(new ByteArrayInputStream(out.toByteArray()));
            String latestMonthly = props.getProperty("latest_java8_compliation_version");
            if (StringUtils.isNotBlank(latestMonthly)) {

                // For example, a property value of "abc" gives root + "/abc"; a missing or blank
                // value gives null.
                return getStudio8UpdateRoot() + "/" + latestMonthly;
            } else {
                return null;
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    private static String getStudio8UpdateRoot() {
        // The default root has no trailing slash because callers append "/latest" and other
        // folders directly.
        return System.getProperty("lite.updateRoot", "https://update.vendor.example/Studio/8/updates");
    }

}
