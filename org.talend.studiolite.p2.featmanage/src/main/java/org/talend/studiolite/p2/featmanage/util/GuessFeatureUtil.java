/*
 * Builds the set of features a project needs, then keeps only the licensed ones. It first fetches
 * cached p2 metadata. It then gathers folder guesses for selected subfolders, then component
 * guesses, then the required features triggered by those results, checking for cancellation
 * between these phases. The .properties test here is also used by GuessFeatureProvider's folder
 * filter.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;
import org.talend.commons.CommonsPlugin;
import org.talend.core.service.IStudioLiteP2Service.IInstallableUnitInfo;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManage;
import org.talend.studiolite.p2.api.IStudioLiteP2FeatManageUI;

public class GuessFeatureUtil {

    private static final Logger LOGGER = Logger.getLogger(GuessFeatureUtil.class);

    public static final String VALID_FILE_SUFFIX = ".properties"; //$NON-NLS-1$

    public static final String METADATA_FOLDER_NAME = "metadata"; //$NON-NLS-1$

    public static Set<IInstallableUnitInfo> guessRequiredFeatureModel(IProgressMonitor monitor, String projectPath) throws Exception {
        Set<IInstallableUnitInfo> requiredFeatureSet = new HashSet<>();

        File projectFolder = new File(projectPath);

        IQueryable<IInstallableUnit> queryable = null;

        // A failed metadata fetch is logged and leaves queryable null, so the provider skips every
        // p2 lookup and relies only on its tables.
        try {
            queryable = IStudioLiteP2FeatManageUI.get().getCachedP2Metadatas(monitor);
        } catch (Exception e) {
            LOGGER.error("Can't query p2 feature for components", e);
        }

        if (projectFolder.exists() && projectFolder.isDirectory()) {
            // With no recursion requested, this yields the top-level folders that hold a
            // .properties file, plus every such folder nested under metadata.
            List<File> subFolderList = getAllSubFolders(projectFolder, false);
            if (subFolderList != null) {
                for (File file : subFolderList) {
                    requiredFeatureSet.addAll(GuessFeatureProvider.getIntanse().guessFeatureListByWSFolder(projectPath, file,
                            queryable));
                }
            }

        }

        // Cancellation is reported by throwing, so the caller gets no partial result.
        if (monitor.isCanceled()) {
            throw new Exception("User canceled.");
        }

        requiredFeatureSet.addAll(GuessFeatureProvider.getIntanse().guessFeatureListByComponents(projectPath, queryable));

        if (monitor.isCanceled()) {
            throw new Exception("User canceled.");
        }

        // add the required features whose conditions are met by the detected ones
        requiredFeatureSet.addAll(GuessFeatureProvider.getIntanse().getRequiredFeatureList(requiredFeatureSet));

        if (CommonsPlugin.isDebugMode()) {
            for (IInstallableUnitInfo unit : requiredFeatureSet) {
                LOGGER.info("Detect missing feature: " + unit.getId() + " for current project:" + projectFolder.getName());
            }
        }


        if (monitor.isCanceled()) {
            throw new Exception("User canceled.");
        }

        // Only features whose id equals a permitted id are kept. For example, with permitted ids A
        // and B, detected features A and C leave just A.
        Collection<String> featuresInLicense = IStudioLiteP2FeatManage.get().getFeaturesPermited(monitor);
        Set<IInstallableUnitInfo> validFeaureSet = new HashSet<IInstallableUnitInfo>();
        for (IInstallableUnitInfo info : requiredFeatureSet) {
            boolean isValid = false;
            for (String featureId : featuresInLicense) {
                if (featureId.equals(info.getId())) {
                    isValid = true;
                    break;
                }
            }
            if (isValid) {
                validFeaureSet.add(info);
            }
        }

        return validFeaureSet;
    }

    /**
     * Adds each child directory that holds a .properties file at any depth. The metadata folder,
     * and every folder once isRecurse is true, is walked all the way down, so nested folders
     * follow their parent in the list.
     */
    private static List<File> getAllSubFolders(File folder, final boolean isRecurse) {
        final List<File> subFolderList = new ArrayList<>();
        folder.listFiles((current, name) -> {
            File file = new File(current, name);
            if (file.isDirectory()) {
                if (hasValidFile(file)) {
                    subFolderList.add(file);
                }
                if (GuessFeatureUtil.METADATA_FOLDER_NAME.equals(name) || isRecurse) {
                    subFolderList.addAll(getAllSubFolders(file, true));
                }
            }

            if (file.isDirectory() && hasValidFile(file)) {
                return true;
            }
            return false;
        });
        return subFolderList;
    }

    /**
     * True for a file whose name ends in .properties, or for a directory that holds such a file at
     * any depth. The check descends into every nested directory.
     */
    static boolean hasValidFile(File testFile) {
        boolean hasValidFile = false;
        if (testFile.isDirectory()) {
            File[] validFiles = testFile.listFiles((current, name) -> {
                File file = new File(current, name);
                if (file.isDirectory()) {
                    return hasValidFile(file);
                }
                return name.endsWith(VALID_FILE_SUFFIX);
            });
            // null when the folder can't be listed, which then holds no valid file.
            if (validFiles != null && validFiles.length > 0) {
                hasValidFile = true;
            }
        } else {
            if (testFile.getName().endsWith(VALID_FILE_SUFFIX)) {
                hasValidFile = true;
            }
        }
        return hasValidFile;
    }

}
