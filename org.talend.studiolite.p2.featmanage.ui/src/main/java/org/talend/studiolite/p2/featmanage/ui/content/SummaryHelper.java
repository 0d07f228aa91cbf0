/*
 * Builds the HTML feature summary shown for an update. It reads the latest update properties for
 * the given sites, takes the repository URI stored under talend.studio.p2.update, and fetches
 * files from that repository. getHtmlContent parses the fetched page, swaps internationalization
 * elements for caller-supplied text and rewrites img sources to local copies made through
 * getFileFromP2. It then serializes the DOM back to a string. Both public methods turn any failure
 * into null.
 */
package org.talend.studiolite.p2.featmanage.ui.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.internal.intro.impl.model.loader.IntroContentParser;
import org.talend.commons.ui.html.TalendHtmlModelUtil;
import org.talend.commons.ui.runtime.ITalendThemeService;
import org.talend.commons.utils.io.FilesUtils;
import org.talend.studiolite.p2.api.IStudioLiteP2Core;
import org.talend.studiolite.p2.api.IStudioLiteP2Update;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SummaryHelper {

    private static SummaryHelper helper = null;

    public static final String KEY_INTERNATIONAL = "internationalization";

    public static final String ATT_ID = "id";

    public static final String IMA = "img";

    private SummaryHelper() {
    }

    /**
     * Lazily creates one shared instance on the first call; there is no locking around it.
     */
    public static SummaryHelper getHelper() {
        if (helper == null) {
            helper = new SummaryHelper();
        }
        return helper;
    }

    public String getHtmlContent(Collection<URI> updateUris, Map<String, Object> returnValues) throws IOException {
        String content = null;
        try {
            IProgressMonitor monitor = new NullProgressMonitor();
            Properties props = IStudioLiteP2Update.get().readLatestUpdateProps(monitor, updateUris);
            if (props != null) {
                Object obj = props.get("talend.studio.p2.update");
                if ((obj != null) && (obj instanceof URI)) {
                    IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
                    String relativeFilePath = "feature_summary.html";
                    ITalendThemeService talendThemeService = ITalendThemeService.get();
                    if (talendThemeService.isDarkModeTheme()) {
                        relativeFilePath = "feature_summary_dark.html";
                    }
                    Map<URI, File> fileMap = p2.getFileFromP2(monitor, (URI) obj, relativeFilePath);
                    // Only the first entry of the returned map is used.
                    if (!fileMap.isEmpty()) {
                        File file = fileMap.values().iterator().next();
                        if (file != null && file.exists()) {
                            String result = file.getAbsolutePath();

                            if (result.startsWith("file:/") && !result.startsWith("file:///")) {
                                result = "file:///" + result.substring(6);
                            }
                            IntroContentParser parser = new IntroContentParser(result);
                            Document dom = parser.getDocument();
                            if (dom != null) {
                                // Text is substituted before icons are resolved, and both edit the
                                // DOM in place before it is turned back into a string.
                                resolveInternationalization(dom, returnValues);
                                resolveIcons(updateUris, dom);
                                content = IntroContentParser.convertToString(dom);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return content;
    }

    /**
     * Repeats the property lookup on every call, so resolveIcons reads the update properties once
     * per image.
     */
    public File getFileFromP2(Collection<URI> updateUris, String fileName) {
        try {
            IProgressMonitor monitor = new NullProgressMonitor();
            Properties props = IStudioLiteP2Update.get().readLatestUpdateProps(monitor, updateUris);
            if (props == null) {
                return null;
            }
            Object obj = props.get("talend.studio.p2.update");
            if (obj == null || !(obj instanceof URI)) {
                return null;
            }
            IStudioLiteP2Core p2 = IStudioLiteP2Core.get();
            Map<URI, File> fileMap = p2.getFileFromP2(monitor, (URI) obj, fileName);
            if (fileMap.isEmpty()) {
                return null;
            }
            return fileMap.values().iterator().next();
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Each internationalization element whose id attribute maps to a non-null value is replaced by
     * a text node holding value.toString(); e.g. id="count" with count mapped to 3 becomes the
     * text 3. Elements with no value stay as they are.
     */
    private void resolveInternationalization(Document dom, Map<String, Object> returnValues) {
        NodeList internationals = dom.getElementsByTagNameNS("*", KEY_INTERNATIONAL);
        // Iterating over an array rather than the live NodeList keeps the loop stable while
        // matched elements are removed from the document.
        Node[] nodes = TalendHtmlModelUtil.getArray(internationals);
        for (Node node : nodes) {
            Element internationalElement = (Element) node;
            Object internation_obj = returnValues.get(internationalElement.getAttribute(ATT_ID));
            if (internation_obj != null) {
                internationalElement.getParentNode().replaceChild(dom.createTextNode(internation_obj.toString()),
                        internationalElement);
            }
        }
    }

    private void resolveIcons(Collection<URI> updateUris, Document dom) throws Exception {
        NodeList imgs = dom.getElementsByTagNameNS("*", IMA);
        Node[] nodes = TalendHtmlModelUtil.getArray(imgs);
        for (Node node : nodes) {
            Element imgElement = (Element) node;
            if (imgElement == null) {
                continue;
            }
            String icon = imgElement.getAttribute("src");
            icon = TalendHtmlModelUtil.getHtmlImageFileName(icon);
            File file = this.getFileFromP2(updateUris, icon);
            if (file != null && file.exists()) {
                // copy the image beside the fetched file, under the name used by the html page
                String result = file.getParentFile().getPath() + "/" + icon;

                File fileCopy = new File(result);
                // Skips names that resolve outside that folder, e.g. ../x.png.
                if (!isInsideFolder(file.getParentFile(), fileCopy)) {
                    continue;
                }
                // A copy left by an earlier run is reused rather than overwritten.
                if (!fileCopy.exists()) {
                    FileInputStream srcStream = new FileInputStream(file);
                    FilesUtils.copyFile(srcStream, fileCopy);
                }

                // src now holds a local file path instead of the page's original reference.
                imgElement.setAttribute("src", fileCopy.getPath());
            }
        }
    }

    /**
     * Adds a trailing separator before the prefix test so that /a/bc/x is not taken as inside
     * /a/b; canonical paths resolve .. and links first.
     */
    private boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return target.getCanonicalPath().startsWith(folderPath);
    }

}
