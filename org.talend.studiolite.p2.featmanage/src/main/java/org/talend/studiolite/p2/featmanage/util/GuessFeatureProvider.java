/*
 * Guesses which p2 features a project needs from two sources. The first is a set of rule tables
 * loaded once from GuessFeatureDataProvider into a lazily created single instance. The second,
 * used when a queryable is given, is p2 units tagged with TALEND_METADATA_ or TALEND_COMPONENT_
 * properties. Folder guessing keys on the folder's path relative to the project; component
 * guessing checks each non-joblet component's name against an exact table entry, then p2, then the
 * longest matching pattern key. getRequiredFeatureList then adds the required entries whose
 * conditions the detected set already meets.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.talend.core.service.IStudioLiteP2Service.IInstallableUnitInfo;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;

@SuppressWarnings("restriction")
public class GuessFeatureProvider {

    private static final Logger LOGGER = Logger.getLogger(GuessFeatureProvider.class);
    
    private static GuessFeatureProvider instance = null;

    private Map<String, FeatureUnit> folderToFeatureMap = null;

    private Map<String, FeatureUnit> componentToFeatureMap = null;
    
    private List<FeatureUnit> requiredFeatureList;
    
    private final String P2_COMP_PREFIX = "TALEND_COMPONENT_"; //$NON-NLS-1$
    
    private final String P2_META_PREFIX = "TALEND_METADATA_"; //$NON-NLS-1$

    /**
     * Creates the instance on the first call, which loads the rule file; later calls return the
     * same object.
     */
    public static synchronized GuessFeatureProvider getIntanse() {
        if (instance == null) {
            synchronized (GuessFeatureProvider.class) {
                if (instance == null) {
                    instance = new GuessFeatureProvider();
                }
            }
        }
        return instance;
    }

    private GuessFeatureProvider() {
        GuessFeatureDataProvider dataProvider = new GuessFeatureDataProvider();
        dataProvider.loadFromFile();
        folderToFeatureMap = dataProvider.getFolderToFeatureMap();
        componentToFeatureMap = dataProvider.getComponentToFeatureMap();
        requiredFeatureList = dataProvider.getRequiredFeatureList();
    }

    /**
     * Returns the features for one workspace folder. A table entry for the folder's relative path
     * adds its features when at least one child qualifies. The p2 lookup runs for every folder,
     * whatever the table holds, and both sources add to the same set.
     */
    public Set<InstallableUnitInfo> guessFeatureListByWSFolder(final String projectPath, File folder,
            IQueryable<IInstallableUnit> queryable) {
        Set<InstallableUnitInfo> resultSet = new HashSet<>();
        Path basePath = Paths.get(projectPath);
        Path folderPath = folder.toPath();
        Path pathRelative = basePath.relativize(folderPath);
        // Turns backslashes into slashes so the keys match on every platform. For example, project
        // C:\ws\P with folder C:\ws\P\metadata\connections gives the key metadata/connections.
        final String key = pathRelative.toString().replaceAll("\\\\", "/");
        if (folderToFeatureMap.containsKey(key)) {
            FeatureUnit feature = folderToFeatureMap.get(key);

            // A child qualifies when it lies outside every system path and either is a .properties
            // file or contains one.
            File[] fileList = folder.listFiles((current, name) -> {
                File file = new File(current, name);
                boolean isSystemFile = false;
                if (feature.getSystemItemList().size() > 0) {
                    for (String systemPath : feature.getSystemItemList()) {
                        Path sysPath = new File(projectPath, systemPath).toPath();
                        // A child located at or below a system path is treated as a system file
                        // and excluded.
                        if (file.toPath().startsWith(sysPath)) {
                            isSystemFile = true;
                            break;
                        }
                        // a directory that contains a system path is skipped
                        if (file.isDirectory() && sysPath.startsWith(file.toPath())) {
                            return false;
                        }
                    }
                }
                if (!isSystemFile) {
                    if (GuessFeatureUtil.hasValidFile(file)) {
                        return true;
                    }
                }
                return false;
            });
            // One qualifying child is enough to add all of the entry's features.
            if (fileList.length > 0) {
                resultSet.addAll(feature.getFeatureList());
            }
        }
        if (queryable != null) {
            Set<InstallableUnitInfo> featureSet = new HashSet<>();
            // Asks p2 for the latest units that carry a TALEND_METADATA_ property named after the
            // folder key, for example TALEND_METADATA_metadata/connections.
            IQueryResult<IInstallableUnit> queryResult = queryable.query(
                    QueryUtil.createLatestQuery(QueryUtil.createIUPropertyQuery(P2_META_PREFIX + key, "*")), //$NON-NLS-1$
                    new NullProgressMonitor());
            for (Iterator<IInstallableUnit> iterator = queryResult.iterator(); iterator.hasNext();) {
                IInstallableUnit installableUnit = iterator.next();
                InstallableUnitInfo iui = new InstallableUnitInfo();
                iui.setId(installableUnit.getId());
                featureSet.add(iui);
                // Only the first unit returned is used.
                break;
            }
            if (featureSet.size() > 0) {
                resultSet.addAll(featureSet);
            }
        }
        return resultSet;
    }

    /**
     * Combines the guesses for every non-joblet component found in the project. A component with
     * no guess is logged and adds nothing.
     */
    public Set<InstallableUnitInfo> guessFeatureListByComponents(String projectPath, IQueryable<IInstallableUnit> queryable) {
        Set<InstallableUnitInfo> featureSet = new HashSet<>();
        Map<String, ComponentResult> allComponents = getAllComponents(projectPath);
        Map<String, ComponentResult> componentMap = excludeJoblets(allComponents);
        for(ComponentResult component: componentMap.values()) {
            Set<InstallableUnitInfo> features = guessFeatureByComponent(component, queryable);
            if(features == null || features.isEmpty()) {
                LOGGER.warn("Can't find feature for component:" + component.getName());
            }
            featureSet.addAll(features);
        }

        return featureSet;
    }

    /**
     * A subclass can override this to supply components without scanning the project.
     */
    protected Map<String, ComponentResult> getAllComponents(String projectPath) {
        return ProjectComponentsScaner.getAllComponent(projectPath);
    }

    protected Map<String, ComponentResult> excludeJoblets(Map<String, ComponentResult> components) {
        // The keys come from an existing map, so toMap never sees duplicates.
        return components.entrySet().stream().filter(entry -> !entry.getValue().isJoblet())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Tries three sources in order and returns at the first hit: an exact entry in the component
     * table, then the latest p2 unit tagged with the component name, then the longest pattern key
     * that matches. When none applies the result is an empty set, never null.
     */
    public Set<InstallableUnitInfo> guessFeatureByComponent(ComponentResult componentResult, IQueryable<IInstallableUnit> queryable) {
        Set<InstallableUnitInfo> featureSet = new HashSet<>();
        String componentName = componentResult.getName();
        if (componentToFeatureMap.containsKey(componentName)) {
            FeatureUnit featureUnit = componentToFeatureMap.get(componentName);
            featureSet.addAll(featureUnit.getFeatureList());
            return featureSet;
        }

        if (queryable != null) {
            String queryName = P2_COMP_PREFIX + componentName;
            // For a component named Foo, the query matches a unit carrying either
            // TALEND_COMPONENT_Foo or TALEND_COMPONENT_tFoo.
            String tPrefixQueryName = P2_COMP_PREFIX + "t" + componentName; // also match the "t" prefixed name
            IQuery<IInstallableUnit> matchQuery = QueryUtil.createMatchQuery(ExpressionUtil
                    .parse("properties[$0] != null || properties[$1] != null "), queryName, tPrefixQueryName); //$NON-NLS-1$
            IQueryResult<IInstallableUnit> queryResult = queryable.query(QueryUtil.createLatestQuery(matchQuery), new NullProgressMonitor());
            // Returns as soon as it has the first unit's id.
            for (Iterator<IInstallableUnit> iterator = queryResult.iterator(); iterator.hasNext();) {
                IInstallableUnit installableUnit = iterator.next();
                InstallableUnitInfo iui = new InstallableUnitInfo();
                iui.setId(installableUnit.getId());
                featureSet.add(iui);
                return featureSet;
            }
        }

        // Keeps the longest matching pattern. For tFileInputX, the keys tFile.* (7 chars) and
        // tFileInput.* (12 chars) both match, and the longer one wins. On a tie in length, the key
        // met first in map iteration keeps its place.
        String lastBestRegexExpress = "";
        FeatureUnit bestFeatureUnit = null;
        for (String key : componentToFeatureMap.keySet()) {
            if (isRegexExpress(key)) {
                // Matching ignores case, and the pattern must cover the whole name.
                Pattern pattern = Pattern.compile(key, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(componentName);
                if (matcher.matches()) {
                    if (key.length() > lastBestRegexExpress.length()) {
                        lastBestRegexExpress = key;
                        bestFeatureUnit = componentToFeatureMap.get(key);
                    }
                }
            }
        }
        if (bestFeatureUnit != null) {
            featureSet.addAll(bestFeatureUnit.getFeatureList());
            return featureSet;
        }
        return featureSet;
    }

    /**
     * Only keys ending in .* are treated as patterns; every other key is an exact component name.
     */
    private boolean isRegexExpress(String content) {
        if (content.endsWith(".*")) {
            return true;
        }
        return false;
    }

    /**
     * Collects the features of each required entry whose conditions all appear in
     * checkedFeatureList; the input set is only read.
     */
    public Set<IInstallableUnitInfo> getRequiredFeatureList(Set<IInstallableUnitInfo> checkedFeatureList) {
        Set<IInstallableUnitInfo> fixedFeatureSet = new HashSet<>();
        for (FeatureUnit unit : requiredFeatureList) {
            if (isActiveFeature(unit, checkedFeatureList)) {
                fixedFeatureSet.addAll(unit.getFeatureList());
            }
        }
        return fixedFeatureSet;
    }

    private static boolean isActiveFeature(FeatureUnit unit,
            Set<IInstallableUnitInfo> checkedFeatureList) {
        boolean isActive = true;
        // An entry with no conditions stays active. Membership depends on the equals method of the
        // info objects held in the set.
        for (IInstallableUnitInfo info : unit.getConditionList()) {
            if (!checkedFeatureList.contains(info)) {
                isActive = false;
                break;
            }
        }

        return isActive;
    }

}
