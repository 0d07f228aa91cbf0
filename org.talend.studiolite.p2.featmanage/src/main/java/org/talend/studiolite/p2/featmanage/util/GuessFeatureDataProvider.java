/*
 * Builds, stores and loads a JSON configuration that links repository folder paths and component
 * names to installable feature ids. At run time only loadFromFile is needed: it reads
 * resources/guess_features.json from the class path and fills three lookups (folder path to unit,
 * component name to unit, and the list of required units), which the getters then expose. The
 * generation path lives in main: it merges hard-coded folder and required-unit tables, the
 * components found by scanning a Studio install's plugins folder (routed through the static
 * bundle-to-feature table), and hard-coded name-pattern tables. It writes the result with
 * saveToFile, then reloads an older file with readFromFile and prints, per feature, which
 * component names were added or removed. The instance lookups stay empty, and the required list
 * stays null, until loadFromFile has run.
 */
package org.talend.studiolite.p2.featmanage.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studiolite.p2.api.model.InstallableUnitInfo;

/**
 * Instances carry the lookup state filled by loadFromFile; the static helpers and the private
 * table builders serve only the generation path in main.
 */
public class GuessFeatureDataProvider {

    private static final Logger LOGGER = Logger.getLogger(GuessFeatureDataProvider.class);

    /**
     * Keys are plugin bundle names with the underscore-and-version suffix already stripped, the
     * form getCleanBundleName returns; values are feature group ids. Several bundles share one
     * feature (for example dqshprovider and tdqprovider both go to the dq feature), so
     * scanStudioComponents merges their component sets. A scanned bundle missing from this table
     * is skipped.
     */
    private static Map<String, String> bundleToFeatureMap;

    static {
        // Filled once when the class is loaded; in the shown code nothing writes to the map
        // afterwards, only getFeatureName reads it.
        bundleToFeatureMap = new HashMap<String, String>();
        bundleToFeatureMap.put("org.talend.designer.components.dqshprovider",
                "org.talend.lite.dq.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.tdqprovider", "org.talend.lite.dq.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.tdqsparkstprovider",
                "org.talend.lite.dq.components.sparkstr.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.tdqsparkprovider",
                "org.talend.lite.dq.components.spark.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.tdqhadoopprovider",
                "org.talend.lite.dq.components.spark.feature.feature.group");
        // routes
        bundleToFeatureMap.put("org.talend.designer.camel.components.localprovider",
                "org.talend.lite.esb.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.camel.ai.components.localprovider",
                "org.talend.lite.esb.ai.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.esb.components.rs.consumer",
                "org.talend.lite.designer.component.rs.consumer.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.esb.components.router",
                "org.talend.lite.esb.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.esb.components.rs.provider",
                "org.talend.lite.esb.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.esb.components.ws.provider",
                "org.talend.lite.esb.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.esb.components.ws.consumer",
                "org.talend.lite.designer.component.ws.consumer.feature.feature.group");

        bundleToFeatureMap.put("org.talend.designer.components.ipaas",
                "org.talend.lite.esb.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.bigdata",
                "org.talend.lite.bd.dicomponents.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.tisbdprovider",
                "org.talend.lite.bd.components.saphana.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.clusterprovider",
                "org.talend.lite.di.components.partitioner.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.localprovider",
                "org.talend.lite.designer.component.di.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.tisprovider",
                "org.talend.lite.di.components.tis.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.tispeprovider",
                "org.talend.lite.di.components.pe.feature.feature.group");
        bundleToFeatureMap.put("org.talend.designer.components.petalsprovider",
                "org.talend.lite.di.components.petals.feature.feature.group");
    }

    /**
     * Keyed by each unit's folder path. Because put replaces, when two units carry the same path
     * the one loaded last is kept.
     */
    private Map<String, FeatureUnit> folderToFeatureMap = new HashMap<>();

    /**
     * Each entry of a unit's component set becomes a key pointing back to that whole unit, so one
     * unit is reachable under many keys. The keys are the strings as stored in the JSON, which
     * include regular-expression patterns such as ^tSnowflake.* as well as plain names.
     */
    private Map<String, FeatureUnit> componentToFeatureMap = new HashMap<>();

    /**
     * Holds the list object taken straight from the parsed config; it is null until loadFromFile
     * gets past parsing.
     */
    private List<FeatureUnit> requiredFeatureList = null;

    /**
     * Reads the bundled configuration and rebuilds the lookups in a fixed order: parse first, then
     * fill the folder map, then the component map, then the required list. If the resource cannot
     * be found, getResource returns null and the openStream call throws a NullPointerException,
     * which the IOException handler below does not catch.
     */
    public void loadFromFile() {
        InputStream input = null;
        try {
            // The path is resolved against the class loader root rather than this class's package.
            input = getClass().getClassLoader().getResource("resources/guess_features.json").openStream();
            final ObjectMapper objectMapper = new ObjectMapper();
            // Jackson binds the JSON properties onto FeatureConfig; parse errors arrive as
            // JsonProcessingException, a subclass of IOException, and so land in the catch below.
            final FeatureConfig config = objectMapper.readValue(input, FeatureConfig.class);
            // Cleared only once parsing has succeeded: if readValue throws, the folder map keeps
            // whatever an earlier load put in it.
            folderToFeatureMap.clear();
            // folder feature
            List<FeatureUnit> configList = config.getGuessByFolderFeatures();
            for (FeatureUnit unit : configList) {
                folderToFeatureMap.put(unit.getFolderPath(), unit);
            }
            // component feature
            configList = config.getGuessByComponentFeatures();
            for (FeatureUnit unit : configList) {
                // A unit listing three component strings produces three keys that all share the
                // same unit object.
                for (String component : unit.getComponentSet()) {
                    componentToFeatureMap.put(component, unit);
                }
            }
            // required feature
            requiredFeatureList = config.getRequiredFeatures();
        } catch (IOException e) {
            // Failures are handed to ExceptionHandler and not rethrown, so a caller cannot tell a
            // failed load from a successful one except by the maps staying empty and the list
            // staying null.
            ExceptionHandler.process(e);
        } finally {
            // input is still null when opening the resource failed, so the close is guarded.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    ExceptionHandler.process(e);
                }
            }
        }
    }

    /**
     * Serializes featureConfig as indented JSON, replacing any earlier contents of the file.
     * createNewFile throws when the parent directory does not exist. Every exception is only
     * printed to standard error, so the caller gets no signal that the write failed.
     */
    public void saveToFile(String file, FeatureConfig featureConfig) {
        ObjectMapper objectMapper = new ObjectMapper();
        File dataFile = new File(file);
        try {
            if (!dataFile.exists()) {
                dataFile.createNewFile();
            }
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(dataFile, featureConfig);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the parsed config, or null in two cases: when the file does not exist, and when
     * reading or parsing throws (the exception is printed, not rethrown). main relies on that null
     * and substitutes an empty FeatureConfig.
     */
    public FeatureConfig readFromFile(String file) {
        ObjectMapper objectMapper = new ObjectMapper();
        FeatureConfig data = null;
        File dataFile = new File(file);
        try {
            if (dataFile.exists()) {
                data = objectMapper.readValue(dataFile, FeatureConfig.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Returns the internal map itself, not a copy, so changes a caller makes are seen by every
     * later reader.
     */
    public Map<String, FeatureUnit> getFolderToFeatureMap() {
        return folderToFeatureMap;
    }

    /**
     * Same sharing as the folder map: the returned map is the live lookup.
     */
    public Map<String, FeatureUnit> getComponentToFeatureMap() {
        return componentToFeatureMap;
    }

    /**
     * Null until loadFromFile has parsed the file.
     */
    public List<FeatureUnit> getRequiredFeatureList() {
        return requiredFeatureList;
    }

    /**
     * Walks three directory levels, each time taking direct children only: the first child of
     * studioPath whose name matches ^Talend-Studio-(.*?), then its child named exactly plugins,
     * then every plugin entry whose whole name matches org.talend.designer.*components.* (the
     * unescaped dots match any character). Each matching directory must hold a components folder
     * whose subfolders count as components. Results are grouped by feature id through
     * bundleToFeatureMap. It returns null when the Studio or plugins folder is missing, and an
     * empty map when nothing maps to a feature.
     */
    private Map<String, Set<String>> scanStudioComponents(String studioPath) throws IOException {
        Map<String, Set<String>> featureComponentMap = new HashMap<String, Set<String>>();
        File studioFile = new File(studioPath);
        // listFiles promises no order, so when several folders match, which one is scanned depends
        // on the file system listing.
        List<File> studioFolders = findFileByName(studioFile, "^Talend-Studio-(.*?)", false);
        if (studioFolders.size() == 0) {
            System.out.println("Can't find Studio folder");
            return null;
        }
        List<File> pluginsFolders = findFileByName(studioFolders.get(0), "plugins", false);
        if (pluginsFolders.size() == 0) {
            System.out.println("Can't find plugins folder");
            return null;
        }
        List<File> componentProviders = findFileByName(pluginsFolders.get(0), "org.talend.designer.*components.*", false);
        Map<File, Set<String>> fileToComponentMap = new HashMap<File, Set<String>>();
        for (File file : componentProviders) {
            if (file.isDirectory()) {
                List<File> componentsFolder = findFileByName(file, "components", false);
                // A plugin directory with no child named components is reported and skipped.
                if (componentsFolder.size() == 1) {
                    // Keying by the components folder keeps its parent, the versioned bundle
                    // directory, reachable for the name lookup below.
                    fileToComponentMap.put(componentsFolder.get(0), getAllComponent(componentsFolder.get(0)));
                } else {
                    System.out.println("The components folder is invalid:" + file.getAbsolutePath());
                }
            } else {
                // Plugins packed as plain files (for example jars) are skipped, since only
                // directories can hold a components folder.
                System.out.println("Ignore the non director file:" + file.getAbsolutePath());
            }
        }
        for (File file : fileToComponentMap.keySet()) {
            Set<String> components = fileToComponentMap.get(file);
            // The parent is the bundle directory: a folder named
            // org.talend.designer.components.localprovider followed by an underscore and a version
            // becomes org.talend.designer.components.localprovider.
            String bundleName = getCleanBundleName(file.getParentFile());
            String featureName = getFeatureName(bundleName);
            // Unknown bundles come back as an empty string (never null), so they are dropped here
            // and contribute no components.
            if (StringUtils.isEmpty(featureName)) {
                continue;
            }
            // The first bundle of a feature stores its own set; later bundles of the same feature
            // are added into that set, so two providers with components {tA} and {tB} end up as
            // one entry {tA, tB}.
            if (featureComponentMap.containsKey(featureName)) {
                featureComponentMap.get(featureName).addAll(components);
            } else {
                featureComponentMap.put(featureName, components);
            }
            // Logs the count of the current bundle's own set, not the merged total for the
            // feature.
            System.out.println("From file:" + getCleanBundleName(file.getParentFile()) + " and feature name is:" + featureName
                    + " found component number is:" + components.size());
        }
        return featureComponentMap;
    }

    /**
     * Returns the mapped feature id, or an empty string for a bundle missing from the table; the
     * caller treats the empty string as "skip".
     */
    private static String getFeatureName(String bundleName) {
        if (bundleToFeatureMap.containsKey(bundleName)) {
            return bundleToFeatureMap.get(bundleName);
        } else {
            System.out.println("XXXXX Can find feature name for bundle:" + bundleName);
            return "";
        }
    }

    /**
     * A component is an immediate subdirectory holding at least one direct child whose whole name
     * matches \w+.xml; the set holds those directory names. For example, a folder
     * tFileInputDelimited containing tFileInputDelimited_java.xml counts, because \w+ takes
     * tFileInputDelimited_java, the unescaped dot matches the period, and xml ends the name. Plain
     * files at the top level are never components. Because the result is a set, duplicate names
     * collapse.
     */
    private static Set<String> getAllComponent(File componentsFolder) {
        Set<String> componentSet = new HashSet<>();
        File[] files = componentsFolder.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File current, String name) {
                File componentFile = new File(current, name);
                if (componentFile.isDirectory()) {
                    // Only direct children of the candidate folder are checked; an XML file nested
                    // deeper does not qualify it.
                    List<File> findFileByNameList = findFileByName(componentFile, "\\w+.xml", false);
                    if (findFileByNameList.size() > 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (File file : files) {
            componentSet.add(file.getName());
        }

        return componentSet;

    }

    /**
     * Collects the direct children of dir whose whole name (matches, not find) fits regex. Matches
     * are gathered as a side effect inside the filter, and the array listFiles returns is ignored.
     * Every caller in this class passes false for recursive. A dir that is not a directory yields
     * an empty list.
     */
    private static List<File> findFileByName(File dir, String regex, boolean recursive) {
        List<File> fileList = new ArrayList<File>();
        if (dir.isDirectory()) {
            dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File current, String name) {
                    // The pattern is compiled again for every entry examined; the result is the
                    // same each time.
                    Pattern p = Pattern.compile(regex);
                    if (p.matcher(name).matches()) {
                        fileList.add(new File(current, name));
                        return true;
                    }
                    if (current.isDirectory() && recursive) {
                        fileList.addAll(findFileByName(current, regex, recursive));
                    }
                    return false;
                }

            });

        }
        return fileList;

    }

    /**
     * Keeps everything before the first underscore. A name with no underscore makes indexOf return
     * -1, and substring then throws StringIndexOutOfBoundsException.
     */
    private static String getCleanBundleName(File bundleFile) {
        String fileName = bundleFile.getName();
        return fileName.substring(0, fileName.indexOf("_"));
    }

    // return the distribution component map
    private Map<String, Set<String>> getAllDistribComponentMap() {
        // Values are anchored regular expressions on distribution names. Some features carry both
        // a precise and a broad pattern, so one name can fit several features: EMR_5_29_0 matches
        // ^EMR_5_29_0.* under the 5290 feature and also ^EMR_.* under the 62x feature, and
        // likewise Databricks_5_5 fits both the 550 feature and the broad ^Databricks_.* of the
        // 73x feature.
        Map<String, Set<String>> featureComponentMap = new HashMap<String, Set<String>>();
        Set<String> emr5290Components = new HashSet<String>();
        emr5290Components.add("^EMR_5_29_0.*");
        featureComponentMap.put("org.talend.lite.bd.emr.5290.feature.feature.group", emr5290Components);
        Set<String> emr62Components = new HashSet<String>();
        emr62Components.add("^EMR_62_x.*");
        emr62Components.add("^EMR_.*");
        featureComponentMap.put("org.talend.lite.bd.emr.62x.feature.feature.group", emr62Components);
        Set<String> hdinsight400Components = new HashSet<String>();
        hdinsight400Components.add("^MICROSOFT_HD_INSIGHT_4_0.*");
        featureComponentMap.put("org.talend.lite.bd.hdinsight.400.feature.feature.group", hdinsight400Components);
        Set<String> cdpXComponents = new HashSet<String>();
        cdpXComponents.add("^Cloudera_CDP.*");
        featureComponentMap.put("org.talend.lite.bd.cdp.x.feature.feature.group", cdpXComponents);
        Set<String> hdpXComponents = new HashSet<String>();
        hdpXComponents.add("^HDP_.*");
        featureComponentMap.put("org.talend.lite.bd.hdp.x.feature.feature.group", hdpXComponents);
        Set<String> dbr550Components = new HashSet<String>();
        dbr550Components.add("^Databricks_5_5.*");
        featureComponentMap.put("org.talend.lite.bd.dbr.550.feature.feature.group", dbr550Components);
        Set<String> dbr640Components = new HashSet<String>();
        dbr640Components.add("^Databricks_6_4.*");
        featureComponentMap.put("org.talend.lite.bd.dbr.640.feature.feature.group", dbr640Components);
        Set<String> dbr73XComponents = new HashSet<String>();
        dbr73XComponents.add("^Databricks_7_3.*");
        dbr73XComponents.add("^Databricks_.*");
        featureComponentMap.put("org.talend.lite.bd.dbr.73x.feature.feature.group", dbr73XComponents);
        Set<String> cdhXComponents = new HashSet<String>();
        cdhXComponents.add("^Cloudera_CDH.*");
        featureComponentMap.put("org.talend.lite.bd.cdh.x.feature.feature.group", cdhXComponents);
        Set<String> synapseComponents = new HashSet<String>();
        synapseComponents.add("^SYNAPSE.*");
        featureComponentMap.put("org.talend.lite.bd.synapse.feature.feature.group", synapseComponents);
        Set<String> universal24Components = new HashSet<String>();
        universal24Components.add("^SPARK_2_4_x.*");
        universal24Components.add("^SPARK_2_4_0.*");
        featureComponentMap.put("org.talend.lite.bd.universal24x.feature.feature.group", universal24Components);
        Set<String> universal30Components = new HashSet<String>();
        universal30Components.add("^SPARK_3_0_x.*");
        featureComponentMap.put("org.talend.lite.bd.universal30x.feature.feature.group", universal30Components);
        Set<String> universal31Components = new HashSet<String>();
        universal31Components.add("^SPARK_3_1_x.*");
        featureComponentMap.put("org.talend.lite.bd.universal31x.feature.feature.group", universal31Components);
        Set<String> universal32Components = new HashSet<String>();
        universal32Components.add("^SPARK_3_2_x.*");
        featureComponentMap.put("org.talend.lite.bd.universal32x.feature.feature.group", universal32Components);
        Set<String> universal33Components = new HashSet<String>();
        universal33Components.add("^SPARK_3_3_x.*");
        featureComponentMap.put("org.talend.lite.bd.universal33x.feature.feature.group", universal33Components);
        Set<String> universal34Components = new HashSet<String>();
        universal34Components.add("^SPARK_3_4_x.*");
        featureComponentMap.put("org.talend.lite.bd.universal34x.feature.feature.group", universal34Components);
        Set<String> universal35Components = new HashSet<String>();
        universal35Components.add("^SPARK_3_5_x.*");
        featureComponentMap.put("org.talend.lite.bd.universal35x.feature.feature.group", universal35Components);
        Set<String> universal3Components = new HashSet<String>();
        universal3Components.add("^SPARK_3_x.*");
        featureComponentMap.put("org.talend.lite.bd.universal3x.feature.feature.group", universal3Components);

        return featureComponentMap;
    }

    // return the metadata map
    private Map<String, Set<String>> getAllMetadataComponentMap() {
        // Same shape as the distribution map: feature id to name patterns, here for HBase and CDC
        // metadata names.
        Map<String, Set<String>> featureComponentMap = new HashMap<String, Set<String>>();
        Set<String> hbaseComponents = new HashSet<String>();
        hbaseComponents.add("^HBase.*");
        featureComponentMap.put("org.talend.lite.bd.hbase.feature.feature.group", hbaseComponents);
        Set<String> cdcComponents = new HashSet<String>();
        cdcComponents.add("^cdcConns.*");
        featureComponentMap.put("org.talend.lite.di.cdc.feature.feature.group", cdcComponents);
        return featureComponentMap;
    }

    /**
     * Each unit puts one feature id in its feature list and the ids it depends on in its condition
     * list. main copies these units into the config's required features, which loadFromFile later
     * exposes through getRequiredFeatureList.
     */
    private List<FeatureUnit> getRequitedFeaturesData() {
        List<FeatureUnit> list = new ArrayList<>();
        // The one variable is reused, but a fresh FeatureUnit is created before each add; adding
        // the same object twice would leave every list entry aliased to the last set of values.
        FeatureUnit requiredUnit = null;

        requiredUnit = new FeatureUnit();
        requiredUnit.getFeatureList().add(createFeature("org.talend.lite.tdm.spark.feature.feature.group"));
        requiredUnit.getConditionList().add(createFeature("org.talend.lite.tdm.core.feature.feature.group"));
        requiredUnit.getConditionList().add(createFeature("org.talend.bigdata.spark.feature.feature.group"));
        list.add(requiredUnit);

        requiredUnit = new FeatureUnit();
        requiredUnit.getFeatureList().add(createFeature("org.talend.lite.esb.apidesigner.feature.feature.group"));
        requiredUnit.getConditionList().add(createFeature("org.talend.lite.esb.feature.feature.group"));
        list.add(requiredUnit);

        requiredUnit = new FeatureUnit();
        requiredUnit.getFeatureList().add(createFeature("org.talend.lite.dq.components.spark.feature.feature.group"));
        requiredUnit.getConditionList().add(createFeature("org.talend.bigdata.spark.feature.feature.group"));
        requiredUnit.getConditionList().add(createFeature("org.talend.lite.dq.feature.feature.group"));
        list.add(requiredUnit);

        requiredUnit = new FeatureUnit();
        requiredUnit.getFeatureList().add(createFeature("org.talend.lite.dq.components.sparkstr.feature.feature.group"));
        requiredUnit.getConditionList().add(createFeature("org.talend.bigdata.streaming.feature.feature.group"));
        requiredUnit.getConditionList().add(createFeature("org.talend.lite.dq.feature.feature.group"));
        list.add(requiredUnit);

        return list;
    }

    /**
     * Folder paths are relative and use forward slashes for nesting, for example
     * metadata/tacokit/workday. One path can name several features: routes maps to three. After
     * loadFromFile these paths become the keys of folderToFeatureMap.
     */
    private List<FeatureUnit> getGuessByFolderFeaturesData() {
        List<FeatureUnit> list = new ArrayList<>();
        // Built with the same reuse pattern as the required units: each entry is a new
        // FeatureUnit.
        FeatureUnit folderConfg = null;

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("routes");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.esb.feature.feature.group"));
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.esb.ai.feature.feature.group"));
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.esb.apidesigner.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("routelets");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.esb.feature.feature.group"));
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.esb.apidesigner.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("services");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.esb.feature.feature.group"));
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.esb.apidesigner.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("process_mr");
        folderConfg.getFeatureList().add(createFeature("org.talend.bigdata.spark.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("joblets_spark");
        folderConfg.getFeatureList().add(createFeature("org.talend.bigdata.spark.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("process_storm");
        folderConfg.getFeatureList().add(createFeature("org.talend.bigdata.streaming.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("joblets_spark_streaming");
        folderConfg.getFeatureList().add(createFeature("org.talend.bigdata.streaming.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("Maps");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.tdm.core.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("Structures");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.tdm.core.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("Sample Data");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.tdm.core.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("Namespace Containers");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.tdm.core.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("Databases");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.tdm.core.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("Reports");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.tdm.core.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("TDQ_Data Profiling");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.dq.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("TDQ_Libraries");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.dq.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/sapconnections");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.sap.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/salesforce");
        folderConfg.getFeatureList().add(createFeature("org.talend.studio.components.tcompv0.salesforce.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/azurestorage");
        folderConfg.getFeatureList().add(createFeature("org.talend.studio.components.tcompv0.azurestorage.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/datastewardship");
        folderConfg.getFeatureList()
                .add(createFeature("org.talend.studio.components.tcompv0.datastewardship.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/dsrest");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.esb.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/GoogleDrive");
        folderConfg.getFeatureList().add(createFeature("org.talend.studio.components.tcompv0.googledrive.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/marketo");
        folderConfg.getFeatureList().add(createFeature("org.talend.studio.components.tcompv0.marketo.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/marklogic");
        folderConfg.getFeatureList().add(createFeature("org.talend.studio.components.tcompv0.marklogic.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/noSQLConnections");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.bd.dicomponents.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/snowflake");
        folderConfg.getFeatureList().add(createFeature("org.talend.studio.components.tcompv0.snowflakeee.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/survivorship");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.dq.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/validationRules");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.validationrules.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/EDISchema");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.edifact.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/hadoop/hadoopcluster");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.bd.hadoopcluster.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/hadoop/hcatalog");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.bd.hcatalog.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/WSDLSchema");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.wsdl.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/workday");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.component.workday.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/azure");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.component.azuredlsgen2.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/cosmosdb");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.bd.components.cosmosdb.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/neo4jv4");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.component.neo4j.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/netsuite");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.component.netsuite.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/rabbitmq");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.component.rabbitmq.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/zendesk");
        folderConfg.getFeatureList().add(createFeature("org.talend.studio.components.tck.zendesk.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/odata");
        folderConfg.getFeatureList().add(createFeature("org.talend.studio.components.tck.odata.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/googleanalytics4");
        folderConfg.getFeatureList()
                .add(createFeature("org.talend.studio.components.tck.google.analytics4.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/cyberarkccp");
        folderConfg.getFeatureList()
                .add(createFeature("org.talend.studio.components.tck.cyberarkrest.connector.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/salesforcemarketing");
        folderConfg.getFeatureList()
                .add(createFeature("org.talend.studio.components.tck.salesforcemarketing.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/tacokit/salesforcemarketing");
        folderConfg.getFeatureList()
                .add(createFeature("org.talend.studio.components.tck.salesforcemarketing.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("metadata/bigqueryconnections");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.bigquery.feature.feature.group"));
        list.add(folderConfg);

        folderConfg = new FeatureUnit();
        folderConfg.setFolderPath("resources");
        folderConfg.getFeatureList().add(createFeature("org.talend.lite.di.resource.feature.feature.group"));
        list.add(folderConfg);

        return list;
    }

    /**
     * Only the id is set; every other field of the InstallableUnitInfo keeps its default value.
     */
    private InstallableUnitInfo createFeature(final String id) {
        InstallableUnitInfo feature = new InstallableUnitInfo();
        feature.setId(id);
        return feature;
    }

    private Map<String, Set<String>> getAllFeatureComponentMap() {
        // Values are written as regular expressions over component names. Entries without
        // metacharacters, such as tHadoopClusterInput, match only that exact name. A leading t?
        // makes the t optional: t?NetSuiteV2019.* matches both NetSuiteV2019Input and
        // tNetSuiteV2019Input. Patterns without ^ still have to match the whole name when used
        // with matches.
        Map<String, Set<String>> featureComponentMap = new HashMap<String, Set<String>>();
        Set<String> snowflakeComponents = new HashSet<String>();
        snowflakeComponents.add("^tSnowflake.*");
        featureComponentMap.put("org.talend.studio.components.tcompv0.snowflakeee.feature.feature.group", snowflakeComponents);
        Set<String> splunkComponents = new HashSet<String>();
        splunkComponents.add("^tSplunk.*");
        featureComponentMap.put("org.talend.studio.components.tck.splunk.feature.feature.group", splunkComponents);
        Set<String> hadoopClusterComponents = new HashSet<String>();
        hadoopClusterComponents.add("tHadoopClusterInput");
        featureComponentMap.put("org.talend.studio.components.tck.hadoopcluster.feature.feature.group", hadoopClusterComponents);
        Set<String> dataprepComponents = new HashSet<String>();
        dataprepComponents.add("^tDataprep.*");
        dataprepComponents.add("tDatasetInput");
        dataprepComponents.add("tDatasetOutput");
        featureComponentMap.put("org.talend.studio.components.tcompv0.dataprep.feature.feature.group", dataprepComponents);
        Set<String> marklogicComponents = new HashSet<String>();
        marklogicComponents.add("^tMarkLogic.*");
        featureComponentMap.put("org.talend.studio.components.tcompv0.marklogic.feature.feature.group", marklogicComponents);
        Set<String> azureStorgaeComponents = new HashSet<String>();
        azureStorgaeComponents.add("^tAzureStorage.*");
        featureComponentMap.put("org.talend.studio.components.tcompv0.azurestorage.feature.feature.group", azureStorgaeComponents);
        Set<String> marketoComponents = new HashSet<String>();
        marketoComponents.add("^tMarketo.*");
        featureComponentMap.put("org.talend.studio.components.tcompv0.marketo.feature.feature.group", marketoComponents);
        Set<String> jiraComponents = new HashSet<String>();
        jiraComponents.add("^tJIRA.*");
        featureComponentMap.put("org.talend.studio.components.tck.jira.feature.feature.group", jiraComponents);
        Set<String> googleDriveComponents = new HashSet<String>();
        googleDriveComponents.add("^tGoogleDrive.*");
        featureComponentMap.put("org.talend.studio.components.tcompv0.googledrive.feature.feature.group", googleDriveComponents);
        Set<String> datastewardshipComponents = new HashSet<String>();
        datastewardshipComponents.add("^tDataStewardshipTask.*");
        featureComponentMap.put("org.talend.studio.components.tcompv0.datastewardship.feature.feature.group",
                datastewardshipComponents);
        Set<String> netsuiteComponents = new HashSet<String>();
        netsuiteComponents.add("tNetsuiteInput");
        netsuiteComponents.add("tNetsuiteOutput");
        netsuiteComponents.add("tNetsuiteConnection");
        netsuiteComponents.add("t?NetSuiteV2019.*");
        featureComponentMap.put("org.talend.lite.di.component.netsuite.feature.feature.group", netsuiteComponents);
        Set<String> salesforceComponents = new HashSet<String>();
        salesforceComponents.add("^tSalesforce.*");
        featureComponentMap.put("org.talend.studio.components.tcompv0.salesforce.feature.feature.group", salesforceComponents);
        Set<String> azuredlsgenComponents = new HashSet<String>();
        azuredlsgenComponents.add("^t?AzureAdlsGen2.*");
        featureComponentMap.put("org.talend.lite.di.component.azuredlsgen2.feature.feature.group", azuredlsgenComponents);
        Set<String> neo4JComponents = new HashSet<String>();
        neo4JComponents.add("^t?Neo4jv4.*");
        featureComponentMap.put("org.talend.lite.di.component.neo4j.feature.feature.group", neo4JComponents);
        Set<String> cosmosDBComponents = new HashSet<String>();
        cosmosDBComponents.add("t?CosmosDBSQLAPI.*");
        featureComponentMap.put("org.talend.lite.bd.components.cosmosdb.feature.feature.group", cosmosDBComponents);
        Set<String> rabbitMQComponents = new HashSet<String>();
        rabbitMQComponents.add("t?RabbitMQ.*");
        featureComponentMap.put("org.talend.lite.di.component.rabbitmq.feature.feature.group", rabbitMQComponents);
        Set<String> workdayComponents = new HashSet<String>();
        workdayComponents.add("t?Workday.*");
        featureComponentMap.put("org.talend.lite.di.component.workday.feature.feature.group", workdayComponents);
        Set<String> zendeskComponents = new HashSet<String>();
        zendeskComponents.add("t?Zendesk.*");
        featureComponentMap.put("org.talend.studio.components.tck.zendesk.feature.feature.group", zendeskComponents);
        Set<String> odataComponents = new HashSet<String>();
        odataComponents.add("^t?ODATA.*");
        featureComponentMap.put("org.talend.studio.components.tck.odata.feature.feature.group", odataComponents);
        Set<String> googleAnalytics4Components = new HashSet<String>();
        googleAnalytics4Components.add("^t?GoogleAnalytics4Report");
        featureComponentMap.put("org.talend.studio.components.tck.google.analytics4.feature.feature.group",
                googleAnalytics4Components);
        Set<String> cyberarkccp4Components = new HashSet<String>();
        cyberarkccp4Components.add("^t?CyberarkCCPInput");
        featureComponentMap.put("org.talend.studio.components.tck.cyberarkrest.connector.feature.feature.group",
                cyberarkccp4Components);
        Set<String> salesforcemarketingComponents = new HashSet<String>();
        salesforcemarketingComponents.add("t?SalesforceMarketing.*");
        featureComponentMap.put("org.talend.studio.components.tck.salesforcemarketing.feature.feature.group",
                salesforcemarketingComponents);
        Set<String> s3Components = new HashSet<String>();
        s3Components.add("^tS3.*");
        featureComponentMap.put("org.talend.studio.components.tck.aws.s3.feature.feature.group", s3Components);
        Set<String> sqsComponents = new HashSet<String>();
        sqsComponents.add("^tSQS.*");
        featureComponentMap.put("org.talend.studio.components.tck.aws.sqs.feature.feature.group", sqsComponents);

        // putAll replaces any key already present, so on a collision the distribution and metadata
        // maps win over the entries above; the shown keys do not collide.
        featureComponentMap.putAll(getAllDistribComponentMap());
        featureComponentMap.putAll(getAllMetadataComponentMap());

        return featureComponentMap;
    }

    /**
     * Generation runs in a fixed order: static folder and required tables, then scanned
     * components, then pattern tables, then the save and the comparison. Because the units are
     * appended in that order, scanned features come before pattern features in the written list.
     */
    public static void main(String[] args) throws IOException {
        GuessFeatureDataProvider provider = new GuessFeatureDataProvider();
        String studioPath = "E:\\v8\\R2022-01";
        FeatureConfig featureConfig = new FeatureConfig();
        // The static tables are copied into the config before any scanning, so they are written
        // even when the scan finds nothing.
        featureConfig.getGuessByFolderFeatures().addAll(provider.getGuessByFolderFeaturesData());
        featureConfig.getRequiredFeatures().addAll(provider.getRequitedFeaturesData());
        Map<String, Set<String>> featureInCludeComponentsMap = provider.scanStudioComponents(studioPath);
        // null when the Studio's folders are not found: only the static features are written.
        if (featureInCludeComponentsMap == null) {
            featureInCludeComponentsMap = new HashMap<String, Set<String>>();
        }
        // Each scanned feature becomes its own unit holding one feature id and the merged
        // component set from the scan.
        for (String featureName : featureInCludeComponentsMap.keySet()) {
            FeatureUnit feature = new FeatureUnit();
            feature.getFeatureList().add(provider.createFeature(featureName));
            feature.setComponentSet(featureInCludeComponentsMap.get(featureName));
            featureConfig.getGuessByComponentFeatures().add(feature);
        }

        // Pattern-based units are appended after the scanned ones; a feature id produced by both
        // steps would get two separate units.
        featureInCludeComponentsMap = provider.getAllFeatureComponentMap();
        for (String featureName : featureInCludeComponentsMap.keySet()) {
            FeatureUnit feature = new FeatureUnit();
            feature.getFeatureList().add(provider.createFeature(featureName));
            feature.setComponentSet(featureInCludeComponentsMap.get(featureName));
            featureConfig.getGuessByComponentFeatures().add(feature);
        }

        // The whole config is written before the comparison starts, so the comparison cannot
        // change the saved file.
        provider.saveToFile("D:/guess_features.json", featureConfig);

        FeatureConfig oldConfig = provider.readFromFile("C:\\Users\\jdoe\\Desktop\\0810\\guess_features_old.json");
        // Without an old config every component counts as added.
        if (oldConfig == null) {
            oldConfig = new FeatureConfig();
        }
        // For each new unit, the old config is searched linearly for the first unit whose first
        // feature id is equal, and the two component sets are then compared. Only new units are
        // visited, so a feature present only in the old file is never reported. get(0) works for
        // every unit built here, since each holds exactly one feature; an old unit with an empty
        // feature list would throw IndexOutOfBoundsException.
        for (int i = 0; i < featureConfig.getGuessByComponentFeatures().size(); i++) {
            FeatureUnit newUnit = featureConfig.getGuessByComponentFeatures().get(i);
            FeatureUnit oldUnit = null;
            for (int j = 0; j < oldConfig.getGuessByComponentFeatures().size(); j++) {
                if (newUnit.getFeatureList().get(0).getId()
                        .equals(oldConfig.getGuessByComponentFeatures().get(j).getFeatureList().get(0).getId())) {
                    oldUnit = oldConfig.getGuessByComponentFeatures().get(j);
                    break;
                }
            }
            // A feature the old config lacks is compared with an empty unit.
            if (oldUnit == null) {
                oldUnit = new FeatureUnit();
            }
            // Names are joined with a trailing comma. With new {tA, tB} and old {tB, tC}, the line
            // printed is the feature id followed by ":added:tA," and "removed:tC,".
            StringBuffer addedSB = new StringBuffer();
            StringBuffer removedSB = new StringBuffer();
            for (String compenent : newUnit.getComponentSet()) {
                if (!oldUnit.getComponentSet().contains(compenent)) {
                    addedSB.append(compenent).append(",");
                }
            }
            for (String compenent : oldUnit.getComponentSet()) {
                if (!newUnit.getComponentSet().contains(compenent)) {
                    removedSB.append(compenent).append(",");
                }
            }
            // Features whose component sets are identical print nothing, so the output lists only
            // the features that changed.
            if (addedSB.length() > 0 || removedSB.length() > 0) {
                System.out.println(newUnit.getFeatureList().get(0).getId() + ":added:" + addedSB + "\t removed:" + removedSB);
            }
        }

    }

}
