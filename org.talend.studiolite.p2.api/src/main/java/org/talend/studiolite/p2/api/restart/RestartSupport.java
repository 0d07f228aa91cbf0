/*
 * schedualRestart first resolves the launcher, taken from the -launcher argument of the launch
 * command or else the platform's default launcher name under the install location. It then checks
 * now that the launcher exists, and registers a shutdown hook that starts it from its own folder.
 */
package org.talend.studiolite.p2.api.restart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.talend.studiolite.p2.api.EclipseCommandLineUtils;
import org.talend.studiolite.p2.api.P2Util;

/**
 * Starts the studio's launcher again once this process has exited.
 */
public class RestartSupport {

    private static final Logger log = Logger.getLogger(RestartSupport.class);

    /**
     * @throws FileNotFoundException when the launcher is not found; the studio must then be restarted by hand
     */
    public void schedualRestart() throws Exception {
        String launcherPath = EclipseCommandLineUtils.getEclipseCommandParamValue("-launcher");
        File launcher = launcherPath != null ? new File(launcherPath)
                : new File(Platform.getInstallLocation().getURL().getFile(),
                        P2Util.getLauncherDefaultName(Platform.getOS(), Platform.getOSArch()));
        if (!launcher.isFile()) {
            throw new FileNotFoundException(launcher.getPath());
        }
        // Each call registers another hook, so calling twice starts two launchers; the hook runs
        // only on a normal JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Started without arguments; a failure can only be logged at that point.
                new ProcessBuilder(launcher.getPath()).directory(launcher.getParentFile()).start();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }, "Restart studio"));
    }
}
