/*
 * Scans an installed studio tree for component provider bundles and groups the component folder
 * names they contain by feature group, printing a count for each bundle. main passes a root path
 * to scanStudioComponents. That method calls findFileByName three times, to find the studio
 * folder, then its plugins folder, then the provider bundles. For each bundle's components folder,
 * getAllComponent lists the component names. getCleanBundleName and getFeatureName then turn the
 * bundle into a feature key using the static bundleToFeatureMap table.
 */
package org.talend.studiolite.p2.featmanage.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class StudioComponentScaner {

	/**
	 * Keys are bundle names without the underscore suffix. Several bundles share one feature, for
	 * example temprovider and tomprovider, so their components merge into one set. Entries mapped
	 * to null send those bundles to a null key in the result, which HashMap accepts.
	 */
	private static Map<String, String> bundleToFeatureMap = new HashMap();

	static {
		// DQ Components
		bundleToFeatureMap.put("org.talend.designer.components.dqshprovider",
				"org.talend.lite.dq.components.dqsh.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.components.tdqprovider",
				"org.talend.lite.dq.components.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.components.tdqsparkstprovider",
				"org.talend.lite.dq.components.sparkstr.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.components.tdqsparkprovider",
				"org.talend.lite.dq.components.spark.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.components.tdqhadoopprovider", null);
		// ESB Components
		bundleToFeatureMap.put("org.talend.designer.camel.components.localprovider",
				"org.talend.lite.esb.components.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.esb.components.rs.consumer",
				"org.talend.lite.designer.component.rs.consumer.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.esb.components.router",
				"org.talend.lite.esb.components.router.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.esb.components.rs.provider",
				"org.talend.lite.esb.components.rs.provider.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.esb.components.ws.provider",
				"org.talend.lite.esb.components.ws.provider.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.esb.components.ws.consumer",
				"org.talend.lite.designer.component.ws.consumer.feature.feature.group");
		// IPAAS Components
		bundleToFeatureMap.put("org.talend.designer.components.ipaas", null);
		// BigData Components
		bundleToFeatureMap.put("org.talend.designer.components.stormprovider",
				"org.talend.bigdata.streaming.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.components.sparkprovider",
				"org.talend.bigdata.spark.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.components.sparkstrprovider",
				"org.talend.bigdata.streaming.feature.feature.group");
		bundleToFeatureMap.put(
				"org.talend.designer.components.mrprovider", "org.talend.bigdata.spark.feature.feature.group");
		bundleToFeatureMap.put(
				"org.talend.designer.components.bigdata", "org.talend.lite.bd.dicomponents.feature.feature.group");
		bundleToFeatureMap.put(
				"org.talend.designer.components.tisbdprovider", "org.talend.lite.bd.components.saphana.feature.feature.group");
		
		// DI Components
		bundleToFeatureMap.put("org.talend.designer.components.clusterprovider",
				"org.talend.lite.di.components.partitioner.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.components.temprovider",
				"org.talend.lite.mdm.feature.feature.group");
		bundleToFeatureMap.put("org.talend.designer.components.tomprovider",
				"org.talend.lite.mdm.feature.feature.group");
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
	 * Returns null if no studio or plugins folder is found. When several match, only the first one
	 * listed is used, and listFiles gives no fixed order.
	 */
	private static Map<String, Set<String>> scanStudioComponents(String studioPath) throws IOException {
		Map<String, Set<String>> featureComponentMap = new HashMap();

		File studioFolder = new File(studioPath);

		List<File> studioFolders = findFileByName(studioFolder, "^Talend-Studio-(.*?)", false);
		if (studioFolders.size() == 0) {
			System.out.println("Can't find Studio folder");
			return null;
		}
		List<File> pluginsFolders = findFileByName(studioFolders.get(0), "plugins", false);
		if (pluginsFolders.size() == 0) {
			System.out.println("Can't find plugins folder");
			return null;
		}
		// matches() must match the whole name, and the unescaped dots match any character.
		List<File> componentProviders = findFileByName(pluginsFolders.get(0), "org.talend.designer.*components.*",
				false);

		Map<File, Set<String>> fileToComponentMap = new HashMap();
		for (File file : componentProviders) {
			if (file.isDirectory()) {
				List<File> componentsFolder = findFileByName(file, "components", false);
				// A bundle counts only if it has exactly one direct child named components; zero
				// or several are reported and skipped.
				if (componentsFolder.size() == 1) {
					fileToComponentMap.put(componentsFolder.get(0),
							getAllComponent(componentsFolder.get(0)));
				} else {
					System.out.println("The components folder is invalid:" + file.getAbsolutePath());
				}
			} else {
				System.out.println("Ignore the non director file:" + file.getAbsolutePath());
			}
		}

		for (File file : fileToComponentMap.keySet()) {
			Set<String> components = fileToComponentMap.get(file);
			// The parent of the components folder is the bundle directory, whose name holds the
			// bundle key.
			String bundleName = getCleanBundleName(file.getParentFile());
			String featureName = getFeatureName(bundleName);
			// Bundles that map to the same feature add their components to one set.
			if (featureComponentMap.containsKey(featureName)) {
				// The set stored first is the bundle's own set from fileToComponentMap, so addAll
				// also grows that shared set.
				featureComponentMap.get(featureName).addAll(components);
			} else {
				featureComponentMap.put(featureName, components);
			}
			System.out.println("From file:" + getCleanBundleName(file.getParentFile()) + " and feature name is:"
					+ featureName + " we found component number is:" + components.size());
		}
		return featureComponentMap;
	}

	/**
	 * Unknown bundles get the empty string, so all unmapped bundles pool under one "" key.
	 * Mapped-to-null bundles return null here, not "".
	 */
	private static String getFeatureName(String bundleName) {
		if (bundleToFeatureMap.containsKey(bundleName)) {
			return bundleToFeatureMap.get(bundleName);
		}
		System.out.println("Can find feature name for bundle:" + bundleName);
		return "";
	}

	/**
	 * Each direct subdirectory name counts as one component, and plain files are skipped. Because
	 * a Set is used, duplicate names collapse.
	 */
	private static Set<String> getAllComponent(File componentsFolder) {
		Set<String> componentSet = new HashSet();
		File[] files = componentsFolder.listFiles(new FilenameFilter() {
			public boolean accept(File current, String name) {
				if (new File(current, name).isDirectory()) {
					return true;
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
	 * Matches are collected as a side effect inside the filter, and the array returned by
	 * listFiles is ignored. If dir is not a directory, the result is an empty list. Every call
	 * shown passes recursive as false, so only direct children are tested.
	 */
	private static List<File> findFileByName(final File dir, final String regex, final boolean recursive) {
		final List<File> fileList = new ArrayList();

		if (dir.isDirectory()) {
			dir.listFiles(new FilenameFilter() {
				public boolean accept(File current, String name) {
					// The pattern is compiled again for every entry listed.
					Pattern p = Pattern.compile(regex);
					if (p.matcher(name).matches()) {
						fileList.add(new File(current, name));
						return true;
					}
					if ((current.isDirectory()) && (recursive)) {
						fileList.addAll(StudioComponentScaner.findFileByName(current, regex, recursive));
					}
					return false;
				}
			});
		}
		return fileList;
	}

	/**
	 * Keeps the text before the first underscore, so a name such as bundle_suffix yields bundle.
	 * The name must contain an underscore, or indexOf returns -1 and substring throws.
	 */
	private static String getCleanBundleName(File bundleFile) {
		String fileName = bundleFile.getName();
		return fileName.substring(0, fileName.indexOf("_"));
	}

	/**
	 * The returned map is discarded, so the console lines are the only output.
	 */
	public static void main(String[] args) throws IOException {
		String studioPath = "E:\\v73\\R2021-07";
		scanStudioComponents(studioPath);
	}
}
