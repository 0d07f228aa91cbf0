/*
 * Runs a headless, command-line install of the feature group named by the license, and reports the
 * outcome as an application exit code. start first makes sure a license is present and not
 * expired. It then reads the top feature from the license JSON and settles the p2 update URL,
 * either from a property or from the interactive menu in setupOriginalUrl. Next it lets the p2
 * service preload, check compatibility and self-update, then installs the latest matching feature
 * group and switches the runtime configuration. getProperty is used throughout for options. The
 * finally block always saves the workspace and, in script mode, maps relaunch and restart results
 * to a CI restart code.
 */
package org.talend.studiolite.p2.featmanage.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.internal.p2.operations.IStatusCodes;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.talend.commons.CommonsPlugin;
import org.talend.commons.model.TalendObject;
import org.talend.commons.utils.network.NetworkUtil;
import org.talend.commons.utils.system.EclipseCommandLine;
import org.talend.commons.utils.system.EnvironmentUtils;
import org.talend.configurator.common.config.TalendCommandLineParser;
import org.talend.configurator.common.config.TalendConfiguratorManager;
import org.talend.configurator.common.utils.Utils;
import org.talend.core.service.IStudioLiteP2Service;
import org.talend.json.JSONObject;
import org.talend.studiolite.p2.api.ApiConstants;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.P2Util;
import org.talend.studiolite.p2.featmanage.FeatManageConstants;
import org.talend.studiolite.p2.featmanage.StudioLiteP2FeatManage;
import org.talend.studiolite.p2.featmanage.i18n.Messages;

@SuppressWarnings("nls")
public class UpgradeCommandlineApplication implements IApplication {

    /**
     * Receives all progress and error output. Messages are shown to the user through this logger,
     * not printed directly, except for the banner and prompts.
     */
    private final static Logger log = Logger.getLogger(UpgradeCommandlineApplication.class);

    /**
     * System property or -D argument holding the path of a license file to copy into the product
     * root when no license is installed yet.
     */
    private static final String PARAM_LICENSE_PATH = "license.path";

    /**
     * When this option is true, or the platform runs in debug mode, the progress monitor in start
     * logs task and subtask names.
     */
    private static final String PARAM_DETAILS_LOG = "talendDebug";

    /**
     * Option read only on Windows in interactive mode. A non-blank value other than a
     * case-insensitive "true" turns off the final pause.
     */
    private static final String PAUSE_BEFORE_EXIT = "pauseBeforeExit";

    /**
     * Every early exit stores its code in returnValue before returning, because the finally block
     * reads that variable to pick the code actually handed back.
     */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        Object returnValue = null;
        // Boxed so it compares equal to the other Integer exit codes. It is unboxed to 1 when
        // passed to System.exit.
        Integer EXIT_ERR = 1;
        try {
            if (!CommonsPlugin.isScriptCmdlineMode()) {
                showAvailableParameters();
            }
            CommonsPlugin.setHeadless(true);
            // disableLoginDialog
            EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("--disableLoginDialog", null, //$NON-NLS-1$
                    true, true);
            // A missing object file leads to the license-copy path, which always ends in a
            // relaunch so the copied file can be picked up on the next start.
            File objectFile = org.talend.configurator.common.utils.Utils.getObjectFile();
            if (objectFile == null || !objectFile.exists()) {
                String licensePath = getProperty(PARAM_LICENSE_PATH);
                if (StringUtils.isBlank(licensePath)) {
                    log.error("Can't find the license. Specify the license path using the parameter -D" + PARAM_LICENSE_PATH
                            + "=<file> or copy the license into the Studio installation folder.");
                    returnValue = EXIT_ERR;
                    return returnValue;
                }
                File licenseFile = new File(licensePath);
                if (!licenseFile.exists()) {
                    log.error("The license file doesn't exist: " + licensePath);
                    returnValue = EXIT_ERR;
                    return returnValue;
                }
                // The license is always copied under the fixed name "license" in the product root,
                // whatever the source file is called.
                Files.copy(licenseFile.toPath(), new File(Utils.getProductRootFolder(), "license").toPath());
                // need relaunch to make sure the license is regist.
                returnValue = IApplication.EXIT_RELAUNCH;
                return returnValue;
            }
            TalendObject license = new org.talend.commons.model.TalendObject(objectFile);
            TalendConfiguratorManager tcm = new TalendConfiguratorManager(license);
            if (tcm.isExpired()) {
                log.error(Messages.getString("InstallCommandlineApplication.err.licenseExpired")); //$NON-NLS-1$
                returnValue = EXIT_ERR;
                return returnValue;
            }
            // Looks up products.default.product.type and then products.top.feature.<type>.feature.
            // For example, a type "x" leads to the key top.feature.x.
            JSONObject products = license.getProperties().getJSONObject("products");
            String defaultProductType = products.getString("default.product.type");
            JSONObject topFeatJson = products.getJSONObject("top.feature." + defaultProductType);
            String topFeature = topFeatJson.getString("feature");
            if (StringUtils.isBlank(topFeature)) {
                log.error("Can't find top feature from license.");
                returnValue = EXIT_ERR;
                return returnValue;
            }

            try {
                // Proxy failures are only logged, so the install goes on and later network calls
                // run without the system proxy.
                NetworkUtil.applyProxyFromSystemProperties();
            } catch (Throwable e) {
                log.error("Failed to init proxy.", e);
            }

            String updateUrl = getProperty("talend.studio.p2.update");
            if (StringUtils.isBlank(updateUrl)) {
                // Reached only when no update URL was given. A false result means the user picked
                // exit or input ended, and the run stops with EXIT_OK instead of an error.
                boolean succeed = setupOriginalUrl();
                if (!succeed) {
                    returnValue = EXIT_OK;
                    return returnValue;
                }
            } else {
                if (!CommonsPlugin.isScriptCmdlineMode()) {
                    log.info(Messages.getString("InstallCommandlineApplication.info.option.exist", //$NON-NLS-1$
                            "-Dtalend.studio.p2.update"));
                }
                // Writes the value back as a system property, because it may have come only from a
                // -D command-line argument that getProperty found.
                System.setProperty("talend.studio.p2.update", updateUrl);
            }
            // Boolean.valueOf returns false for null, so leaving the option out keeps the monitor
            // quiet unless debug mode is on.
            final boolean printLog = Boolean.valueOf(getProperty(PARAM_DETAILS_LOG)) || CommonsPlugin.isDebugMode();
            // A silent monitor that only logs names when printLog is set. It is passed to every p2
            // call below.
            IProgressMonitor monitor = new NullProgressMonitor() {

                @Override
                public void beginTask(String name, int totalWork) {
                    if (printLog) {
                        log.info(name + " total: " + totalWork);
                    }
                }

                @Override
                public void subTask(String name) {
                    if (printLog) {
                        log.info(name);
                    }
                }

                @Override
                public void setTaskName(String name) {
                    if (printLog) {
                        log.info(name);
                    }
                }

            };
            IStudioLiteP2Service p2Service = IStudioLiteP2Service.get();
            // A true result means preloading changed something that needs a fresh start, so
            // nothing is installed in this run.
            boolean relaunch = p2Service.preload(monitor);
            if (relaunch) {
                returnValue = IApplication.EXIT_RELAUNCH;
                return returnValue;
            }

            try {
                // On an incompatible update the JVM is halted with System.exit, so the finally
                // block and its workspace save do not run on this path.
                if (!p2Service.isCompatibleUpdate()) {
                    log.error(p2Service.getCompatibleMessage());
                    if (CommonsPlugin.isScriptCmdlineMode()) {
                        System.out.println("CI_MSG:EXIT");
                    } else {
                        waitOnExit(Messages.getString("InstallCommandlineApplication.error.exit"));
                    }
                    System.exit(EXIT_ERR);
                }
            } catch (Exception e) {
                log.error(Messages.getString("Update.compatibleCheck.fail"), e);
                if (CommonsPlugin.isScriptCmdlineMode()) {
                    System.out.println("CI_MSG:EXIT");
                } else {
                    waitOnExit(Messages.getString("InstallCommandlineApplication.error.exit"));
                }
                System.exit(EXIT_ERR);
            }

            // Any available update is applied first, and the run always relaunches after it. The
            // feature install happens on the next launch. The -talendContinueUpdate exit data is
            // added only when performUpdate asks for a restart.
            IStudioLiteP2Service.CheckUpdateHook checkForUpdate = p2Service.checkForUpdate(monitor);
            if (checkForUpdate != null && checkForUpdate.hasUpdate()) {
                boolean restart = p2Service.performUpdate(monitor, checkForUpdate);
                if (restart) {
                    EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-talendContinueUpdate",
                            Boolean.TRUE.toString(), false);
                }
                returnValue = IApplication.EXIT_RELAUNCH;
                return returnValue;
            }

            IStudioLiteP2Core p2Core = IStudioLiteP2Core.get();
            ProvisioningContext p2Ctx = p2Core.getContext();
            IQueryable<IInstallableUnit> metadata = p2Ctx.getMetadata(monitor);
            // p2 names a feature's installable unit by adding a suffix, so a top feature "x" is
            // queried as "x.feature.group".
            String featGroup = topFeature + ".feature.group";
            // The latest query keeps only the highest version of that unit ID. An empty result
            // means the configured update sites do not provide it.
            IQueryResult<IInstallableUnit> topFeatureQueryResult = metadata
                    .query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(featGroup)), monitor);
            if (topFeatureQueryResult == null || topFeatureQueryResult.isEmpty()) {
                log.error("The update URL " + featGroup + " is invalid.");
                returnValue = EXIT_ERR;
                return returnValue;
            }
            // installFeatures receives the whole result set, which the latest query has narrowed
            // to one version.
            IStudioLiteP2FeatManage p2FeatManage = IStudioLiteP2FeatManage.get();
            log.info(Messages.getString("InstallCommandlineApplication.info.startInstall", featGroup)); //$NON-NLS-1$
            try {
                // install feature
                p2FeatManage.installFeatures(monitor, p2Core.getDefaultProfile(monitor), p2Ctx, topFeatureQueryResult.toSet(),
                        false);
            } catch (Exception e) {
                // In script mode, an "already installed" status ends the run with EXIT_OK. Every
                // other failure propagates.
                if (CommonsPlugin.isScriptCmdlineMode()
                        && P2Util.checkCodeFromStatus(e, IStatusCodes.ALTERED_IGNORED_ALREADY_INSTALLED)) {
                    log.info("The feature will be ignored because it is already installed");
                    returnValue = EXIT_OK;
                    return returnValue;
                }
                throw e;
            }

            // After success, switchConfig points the runtime at the bundles.info from the p2
            // profile. The launcher script is then written only for interactive users.
            log.info(Messages.getString("InstallCommandlineApplication.info.installSucceed")); //$NON-NLS-1$
            // switch
            p2FeatManage.switchConfig(monitor, "profile",
                    "file:org.eclipse.equinox.simpleconfigurator/bundles.info");
            if (!CommonsPlugin.isScriptCmdlineMode()) {
                createCommandlineLauncherScriptFile();
            }
            // Records which top feature was installed from the command line. flush writes the
            // preference store so the value outlives this process.
            IEclipsePreferences pref = StudioLiteP2FeatManage.getPref();
            pref.put(FeatManageConstants.PROP_TOP_FEAT_FOR_CMD, topFeature);
            pref.flush();
            returnValue = IApplication.EXIT_OK;
            return returnValue;
        } finally {
            try {
                // Runs on every exit except System.exit. A failed save is only logged, so the exit
                // code chosen below still applies.
                ResourcesPlugin.getWorkspace().save(true, new NullProgressMonitor());
            } catch (CoreException e) {
                log.error(e);
            }
            // A return in finally replaces whatever the try block returned. In script mode,
            // relaunch and restart both become EXIT_CI_RESTART. returnValue is null only when the
            // try block threw, and that exception goes on to the caller.
            if (CommonsPlugin.isScriptCmdlineMode()) {
                // also reset for CI mode
                System.clearProperty("eclipse.exitdata");
                // EXIT_RELAUNCH and EXIT_RESTART are inherited from IApplication. In script mode
                // both become one CI restart code, and the pause logic below is skipped.
                if (EXIT_RELAUNCH.equals(returnValue) || EXIT_RESTART.equals(returnValue)) {
                    return ApiConstants.EXIT_CI_RESTART;
                }
                if (returnValue != null) {
                    return returnValue;
                }
            }

            // An interactive Windows console is held open for any final outcome except relaunch or
            // restart, including errors and thrown exceptions.
            if (!CommonsPlugin.isScriptCmdlineMode() && EnvironmentUtils.isWindowsSystem()
                    && !IApplication.EXIT_RELAUNCH.equals(returnValue)
                    && !IApplication.EXIT_RESTART.equals(returnValue)) {
                boolean shouldPause = true;
                String pauseValue = getProperty(PAUSE_BEFORE_EXIT);
                if (StringUtils.isNotBlank(pauseValue)) {
                    shouldPause = Boolean.valueOf(pauseValue);
                }
                if (shouldPause) {
                    waitOnExit(Messages.getString("InstallCommandlineApplication.info.exit.pause", PAUSE_BEFORE_EXIT));
                }
            }
        }
    }

    /**
     * Blocks until at least one byte arrives on standard input, normally when the user presses
     * Enter. At end of input, read returns at once.
     */
    private void waitOnExit(String message) throws IOException {
        System.out.println("\n");
        System.out.println(message);
        System.out.println();
        System.in.read();
    }

    /**
     * create commandline launcher file
     * 
     * @throws Exception
     */
    private void createCommandlineLauncherScriptFile() throws Exception {
        // Builds a single command line from the running launcher's file name without its
        // directory. For example, a launcher "/opt/s/studio" on Linux gives "./studio -nosplash
        // ... shell".
        boolean isWindows = EnvironmentUtils.isWindowsSystem();
        String launcherPath = TalendCommandLineParser.getEclipseCommandProperty("-launcher");
        File launcherFile = new File(launcherPath);
        StringBuilder strBuilder = new StringBuilder();
        if (!isWindows) {
            strBuilder.append("./");
        }
        strBuilder.append(launcherFile.getName())
                .append(" -nosplash -application org.talend.commandline.CommandLine -consoleLog -data commandline-workspace shell");
        // create commandline launcher script
        String fileName = null;
        if (EnvironmentUtils.isWindowsSystem()) {
            fileName = "commandline.bat";
        } else {
            fileName = "commandline-linux.sh";
        }
        // The script sits next to the launcher in the product root. The open options overwrite any
        // earlier script instead of appending to it.
        File scriptFile = new File(Utils.getProductRootFolder(), fileName);
        Files.write(scriptFile.toPath(), Arrays.asList(strBuilder.toString()), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        if (!isWindows) {
            // Passing false for ownerOnly makes the script executable for all users, not just the
            // owner.
            scriptFile.setExecutable(true, false);
        }
    }

    /**
     * Prints the banner and the three supported options. It is called only outside script mode.
     */
    private void showAvailableParameters() {
        String slashStr = "/********************************************************/";
        System.out.println("\n\n" + slashStr);
        System.out.println("/*");
        System.out.println("/* " + Messages.getString("InstallCommandlineApplication.info.title"));
        System.out.println("/*");
        System.out.println(slashStr + "\n\n\n");
        System.out.println(Messages.getString("InstallCommandlineApplication.info.availableParameters"));
        System.out.println();
        System.out.println(Messages.getString("InstallCommandlineApplication.info.param.licensePath", PARAM_LICENSE_PATH));
        System.out.println();
        System.out.println(Messages.getString("InstallCommandlineApplication.info.param.detailLog", PARAM_DETAILS_LOG));
        System.out.println();
        System.out.println(Messages.getString("InstallCommandlineApplication.info.param.p2Update", "talend.studio.p2.update"));
    }

    /**
     * Loops until a valid choice. Blank input, unknown choices and an empty manual URL all prompt
     * again. Returns false for option 4, and when standard input has ended. Each accepted URL is
     * set as a system property and also recorded in the exit data, so a relaunch keeps it.
     */
    private boolean setupOriginalUrl() throws IOException, Exception {
        System.out.println("\n\n");
        System.out.println(Messages.getString("InstallCommandlineApplication.info.option.desc"));
        System.out.println("\t1. " + Messages.getString("InstallCommandlineApplication.info.option.official"));
        System.out.println("\t2. " + Messages.getString("InstallCommandlineApplication.info.option.manual"));
        System.out.println("\t3. " + Messages.getString("InstallCommandlineApplication.info.option.useExisting"));
        System.out.println("\t4. " + Messages.getString("InstallCommandlineApplication.info.option.exit"));
        System.out.println();
        // One reader serves both the menu choice and the follow-up prompts. The follow-up reads do
        // not check for null, so end of input there counts as a blank answer.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String choice;
        while (true) {
            System.out.print(Messages.getString("InstallCommandlineApplication.info.option.choice"));
            choice = reader.readLine();
            if (choice == null) {
                return false;
            }
            if (StringUtils.isBlank(choice)) {
                continue;
            }
            choice = choice.trim();
            if ("4".equals(choice)) {
                return false;
            } else if ("1".equals(choice)) {
                System.out.println(Messages.getString("InstallCommandlineApplication.info.updateFromOffical"));
                System.out.print(Messages.getString("InstallCommandlineApplication.info.updateFromOffical.ask"));
                // Only a case-insensitive "y" accepts the official site. Any other answer sets the
                // update property to an empty string and still leaves the loop.
                boolean setupOfficialUpdate = false;
                String agree = reader.readLine();
                if (StringUtils.isBlank(agree)) {
                    setupOfficialUpdate = false;
                } else {
                    agree = agree.trim();
                    if ("y".equalsIgnoreCase(agree)) {
                        setupOfficialUpdate = true;
                    } else {
                        setupOfficialUpdate = false;
                    }
                }
                String updateUrl = null;
                if (setupOfficialUpdate) {
                    updateUrl = IStudioLiteP2Core.get().getOfficialUpdate();
                } else {
                    updateUrl = "";
                }
                System.setProperty("talend.studio.p2.update", updateUrl);
                EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-Dtalend.studio.p2.update="
                        + updateUrl, null, false, true);
                break;
            } else if ("2".equals(choice)) {
                // A blank URL leaves setup false, so the loop shows the choice prompt again
                // instead of accepting an empty site.
                boolean setup = false;
                System.out.print(Messages.getString("InstallCommandlineApplication.info.option.manual.urlInput.update"));
                String updateUrl = reader.readLine();
                if (!StringUtils.isBlank(updateUrl)) {
                    System.setProperty("talend.studio.p2.update", updateUrl);
                    EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand("-Dtalend.studio.p2.update="
                            + updateUrl, null, false, true);
                    setup = true;
                }
                if (setup) {
                    break;
                }
            } else if ("3".equals(choice)) {
                IProgressMonitor monitor = new NullProgressMonitor();
                // Reuses the update sites already configured, joining them with commas. For
                // example, sites a and b give "a,b", and no sites give an empty value.
                IStudioLiteP2Service.UpdateSiteConfig config = IStudioLiteP2Core.get().getUpdateSiteConfig(monitor);
                Collection<URI> updates = config.getUpdates(monitor);
                StringBuilder updateStr = new StringBuilder();
                if (updates != null && !updates.isEmpty()) {
                    for (String uri : updates.stream().map(uri -> uri.toString()).collect(Collectors.toList())) {
                        if (updateStr.length() > 0) {
                            updateStr.append(",");
                        }
                        updateStr.append(uri);
                    }
                }
                System.setProperty("talend.studio.p2.update", updateStr.toString());
                EclipseCommandLine.updateOrCreateExitDataPropertyWithCommand(
                        "-Dtalend.studio.p2.update=" + updateStr.toString(), null, false, true);
                break;
            }
        }

        return true;
    }

    /**
     * System properties win. Otherwise the first command-line argument starting with "-D<key>="
     * supplies the rest of that argument, so "-Dlicense.path=/tmp/l" gives "/tmp/l". The result is
     * null when neither source has the key.
     */
    private String getProperty(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        String[] args = Platform.getCommandLineArgs();
        if (args == null || args.length == 0) {
            return value;
        }
        String newKey = "-D" + key + "=";
        for (String arg : args) {
            if (StringUtils.isNotBlank(arg) && arg.startsWith(newKey)) {
                return arg.substring(newKey.length());
            }
        }
        return value;
    }

    /**
     * Intentionally empty: start runs to completion on its own thread, and there is no running
     * work to cancel.
     */
    @Override
    public void stop() {

    }

}
