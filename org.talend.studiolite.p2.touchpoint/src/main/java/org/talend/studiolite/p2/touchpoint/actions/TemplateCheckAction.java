package org.talend.studiolite.p2.touchpoint.actions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * For each listed template, reads it from the artifact being installed and stores its SHA-256 hex
 * digest in the default secure store under "iuId/templatePath". Processing stops at the first
 * failure, and hashes already saved for earlier templates are kept.
 */
public class TemplateCheckAction  extends ProvisioningAction {
	/**
	 * digest algorithm for the template hashes
	 */
	public static final String DIGEST_ALG = "SHA-256"; //$NON-NLS-1$

	/**
	 * records the templates' hashes in the secure store
	 */
	public static final String ID = "templateCheck"; //$NON-NLS-1$

	@Override
	public IStatus execute(Map<String, Object> parameters) {
		// iu id is used in the secure store key
		IInstallableUnit iu = (IInstallableUnit) parameters.get("iu"); //$NON-NLS-1$
		String iuId = iu.getId();

		// split templates with |
		String templates = (String) parameters.get(ActionConstants.PARM_ARGS_TEMPLATES);
		if(templates == null || templates.trim().equals("")) { //$NON-NLS-1$
			Platform.getLog(this.getClass()).error("templates is null!"); //$NON-NLS-1$
			return new Status(IStatus.ERROR, "org.talend.studiolite.p2.touchpoint", "Missing 'templates' parameter for templateCheckAction");

		}
		// Blank entries are dropped but kept entries are not trimmed: "a.xml|| b.xml" gives
		// ["a.xml", " b.xml"], and the leading space becomes part of both the resource name and
		// the store key.
		List<String> templateList = Stream.of(templates.split("\\|")).filter( //$NON-NLS-1$
				// filter empty
				s -> s != null && ! s.trim().equals("")).collect(Collectors.toList()); //$NON-NLS-1$

		/*
		 * resolve currently installing bundle and get bundle file
		 * 
		 * Will create a URLClassLoader on the bundle file, then read the template files, hash them and save the
		 * hashes into the secure store
		 */
		String bundlePath = null;
		try {
			bundlePath = Util.resolveArtifactParam(parameters);
		} catch (CoreException e) {
			Platform.getLog(this.getClass()).error("bundlePath can not be resolved!"); //$NON-NLS-1$
			return new Status(IStatus.ERROR, "org.talend.studiolite.p2.touchpoint", "bundlePath can not be resolved for templateCheckAction"); //$NON-NLS-1$
		}
		File bundleFile = new File(bundlePath);
		if(bundleFile == null || !bundleFile.exists()) {
			Platform.getLog(this.getClass()).error("bundleFile is null or not exists!"); //$NON-NLS-1$
			return new Status(IStatus.ERROR, "org.talend.studiolite.p2.touchpoint", "bundleFile is null or not exists for templateCheckAction"); //$NON-NLS-1$
		}
		// The loader's only URL is the artifact file, and its parent, the system class loader, is
		// searched first. Closing it releases the file.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { bundleFile.toURI().toURL() });) {
			for(String tf : templateList) {
				byte[] data = null;
				try (InputStream is = loader.getResourceAsStream(tf)) {
					// null when the template is in neither the artifact nor the parent class path
					if (is == null) {
						throw new FileNotFoundException(tf);
					}
					data = is.readAllBytes();
				} catch (IOException e) {
					Platform.getLog(this.getClass()).error("can not read template data of " + tf); //$NON-NLS-1$
					return new Status(IStatus.ERROR, "org.talend.studiolite.p2.touchpoint", "can not read template data of " + tf + " for templateCheckAction"); //$NON-NLS-1$
				}
				
				if(!hashAndSave(iuId, tf, data)) {
					return new Status(IStatus.ERROR, "org.talend.studiolite.p2.touchpoint", "can not updateStore for " + tf + " for templateCheckAction"); //$NON-NLS-1$
				}
			}
		} catch (IOException e) {
			Platform.getLog(this.getClass()).error("can not load bundle from " + bundleFile); //$NON-NLS-1$
			return new Status(IStatus.ERROR, "org.talend.studiolite.p2.touchpoint", "can not load bundle from " + bundleFile + " for templateCheckAction"); //$NON-NLS-1$
		}

		return Status.OK_STATUS;
	}

	/**
	 * Writes each byte as two lowercase hex digits, masked to 0..255 to avoid sign extension. For
	 * example, 0x0A gives "0a" and -1 gives "ff", so a 32-byte SHA-256 digest gives 64 characters.
	 */
	private String bytesToHex(byte[] hash) {
	    StringBuilder hexString = new StringBuilder(2 * hash.length);
	    for (byte b : hash) {
	        String hex = Integer.toHexString(0xff & b);
	        if (hex.length() == 1) {
	            hexString.append('0');
	        }
	        hexString.append(hex);
	    }
	    return hexString.toString();
	}

	/**
	 * node key in secure store
	 */
	private static final String NODE_KEY = "template.digest"; //$NON-NLS-1$

	private boolean hashAndSave(String iuId, String templatePath, byte[] data) {
		// id = iu id/relative file path
		String id = iuId + "/" + templatePath; //$NON-NLS-1$
		try {
			MessageDigest md = MessageDigest.getInstance(DIGEST_ALG);											
			byte[] dig = md.digest(data);
			ISecurePreferences root = SecurePreferencesFactory.getDefault();
			ISecurePreferences node = root.node("org.eclipse.equinox.p2.repository/" + NODE_KEY); //$NON-NLS-1$
			try {
				// false stores the value unencrypted. Putting under an existing key replaces the
				// earlier hash.
				node.put(id, bytesToHex(dig), false);
				// True only when the system property talendDebug is set to "true".
				if(Boolean.getBoolean("talendDebug")) { //$NON-NLS-1$
					Platform.getLog(this.getClass()).info("hashAndSave, saved hash for " + id); //$NON-NLS-1$
				}
				return true;
			} catch (StorageException e) {
				Platform.getLog(this.getClass()).error("secure store error, can not updateStore for " + id); //$NON-NLS-1$
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			Platform.getLog(this.getClass()).error("can not digest template data of " + id); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Hashes saved by execute stay in the secure store.
	 */
	@Override
	public IStatus undo(Map<String, Object> parameters) {
		// undo of this action is a no-op
		return Status.OK_STATUS;
	}

}
