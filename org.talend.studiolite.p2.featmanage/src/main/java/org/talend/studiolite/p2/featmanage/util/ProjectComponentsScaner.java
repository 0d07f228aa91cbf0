/*
 * Collects the components a project uses by scanning the .item files under fixed folders of the
 * project path. Job, joblet and test folders are parsed with the process scanner, the routes
 * folder with the route scanner, and metadata connections and Hadoop clusters with their metadata
 * scanners; each file is scanned synchronously and its map merged into one result. Missing folders
 * contribute nothing.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProjectComponentsScaner {

    /**
     * Maps are merged in a fixed order and a later key replaces an earlier one: a component key
     * found under process and under routes ends with the routes entry.
     */
    public static Map<String, ComponentResult> getAllComponent(String projectPath) {
        Map<String, ComponentResult> componentMap = new HashMap<>();

        File processFolder = new File(projectPath, "process");
        File processMRFolder = new File(projectPath, "process_mr");
        File processSTFolder = new File(projectPath, "process_storm");
        File jobletsFolder = new File(projectPath, "joblets");
        File jobletsSparkFolder = new File(projectPath, "joblets_spark");
        File jobletsSparkStreamingFolder = new File(projectPath, "joblets_spark_streaming");
        File testsFolder = new File(projectPath, "tests");
        // A missing folder gives an empty map, because getAllItemFile returns nothing for paths
        // that do not exist.
        componentMap.putAll(getAllProcessUsingComponents(processFolder));
        componentMap.putAll(getAllProcessUsingComponents(processMRFolder));
        componentMap.putAll(getAllProcessUsingComponents(processSTFolder));
        componentMap.putAll(getAllProcessUsingComponents(jobletsFolder));
        componentMap.putAll(getAllProcessUsingComponents(jobletsSparkFolder));
        componentMap.putAll(getAllProcessUsingComponents(jobletsSparkStreamingFolder));
        componentMap.putAll(getAllProcessUsingComponents(testsFolder));

        File routesFolder = new File(projectPath, "routes");
        componentMap.putAll(getAllRouteUsingComponents(routesFolder));

        // metadata
        File metadataFolder = new File(projectPath, "metadata");
        File connectionsFolder = new File(metadataFolder, "connections");
        // Metadata folders are scanned only when present as directories.
        if (connectionsFolder.exists() && connectionsFolder.isDirectory()) {
            componentMap.putAll(getAllConnectionsUsingComponents(connectionsFolder));
        }

        File hadoopFolder = new File(metadataFolder, "hadoop");
        File hadoopclusterFolder = new File(hadoopFolder, "hadoopcluster");
        if (hadoopclusterFolder.exists() && hadoopclusterFolder.isDirectory()) {
            componentMap.putAll(getAllHadoopClusterMetadataUsingComponents(hadoopclusterFolder));
        }
        return componentMap;
    }

    /**
     * Calls run directly, so each file is parsed on the caller's thread before its map is read;
     * when files share a key, the file iterated last wins, and HashSet iteration order is
     * unspecified.
     */
    private static Map<String, ComponentResult> getAllRouteUsingComponents(File routeFile) {
        Map<String, ComponentResult> componentsMap = new HashMap<>();
        Set<File> itemFiles = getAllItemFile(routeFile);
        for (File itemFile : itemFiles) {
            RouteItemComponentScanerRunnable p = new RouteItemComponentScanerRunnable(itemFile);
            p.run();
            componentsMap.putAll(p.getComponentVersionMap());
        }
        return componentsMap;
    }

    /**
     * Same per-file loop as for routes, with the process item scanner.
     */
    private static Map<String, ComponentResult> getAllProcessUsingComponents(File processFile) {
        Map<String, ComponentResult> componentsMap = new HashMap<>();
        Set<File> itemFiles = getAllItemFile(processFile);
        for (File itemFile : itemFiles) {
            ProcessItemComponentScanerRunnable p = new ProcessItemComponentScanerRunnable(itemFile);
            p.run();
            componentsMap.putAll(p.getComponentVersionMap());
        }
        return componentsMap;
    }

    private static Map<String, ComponentResult> getAllConnectionsUsingComponents(File folder) {
        Map<String, ComponentResult> componentsMap = new HashMap<>();
        Set<File> itemFiles = getAllItemFile(folder);
        for (File itemFile : itemFiles) {
            ConnectionMetadataItemScanerRunnable p = new ConnectionMetadataItemScanerRunnable(itemFile);
            p.run();
            componentsMap.putAll(p.getComponentVersionMap());
        }
        return componentsMap;
    }

    /**
     * Used for the metadata/hadoop/hadoopcluster items, with the Hadoop metadata scanner.
     */
    private static Map<String, ComponentResult> getAllHadoopClusterMetadataUsingComponents(File folder) {
        Map<String, ComponentResult> componentsMap = new HashMap<>();
        Set<File> itemFiles = getAllItemFile(folder);
        for (File itemFile : itemFiles) {
            HadoopMetadataItemScanerRunnable p = new HadoopMetadataItemScanerRunnable(itemFile);
            p.run();
            componentsMap.putAll(p.getComponentVersionMap());
        }
        return componentsMap;
    }

    /**
     * Walks the tree depth first: the filter keeps subdirectories and item files, directories are
     * recursed into, and a path that is itself an item file is returned alone; a missing path
     * gives an empty set.
     */
    private static Set<File> getAllItemFile(File file) {
        Set<File> itemFiles = new HashSet<>();
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File current, String name) {
                        File file = new File(current, name);
                        if (file.isDirectory()) {
                            return true;
                        } else if (isItemFile(file)) {
                            return true;
                        }
                        return false;
                    }
                });
                for (File tempFile : files) {
                    if (isItemFile(tempFile)) {
                        itemFiles.add(tempFile);
                    } else if (tempFile.isDirectory()) {
                        itemFiles.addAll(getAllItemFile(tempFile));
                    }
                }
            } else {
                if (isItemFile(file)) {
                    itemFiles.add(file);
                }
            }
        }

        return itemFiles;
    }

    /**
     * Case-insensitive suffix check, so job_0.1.ITEM counts while a directory named x.item does
     * not.
     */
    private static boolean isItemFile(File file) {
        if (!file.isDirectory() && file.getName().toLowerCase().endsWith(".item")) {
            return true;
        }
        return false;
    }

    /**
     * Scans one connection metadata item and prints each component key found.
     */
    public static void main(String[] args) {
        ItemComponentScanerRunnable p = new ConnectionMetadataItemScanerRunnable(new File("D:/hbase_0.1.item"));
        p.run();
        Map<String, ComponentResult> componentVersionMap = p.getComponentVersionMap();
        for (String key : componentVersionMap.keySet()) {
            System.out.println(key);
        }
    }

}
