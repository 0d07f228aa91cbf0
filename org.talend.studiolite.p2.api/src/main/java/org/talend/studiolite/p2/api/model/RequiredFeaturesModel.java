/*
 * loadRequiredFeaturesModel and save resolve the same file: the relative path under the project's
 * workspace folder. Both go through one shared Jackson mapper, and readModel parses a stream
 * directly. Unknown JSON fields are ignored on reading, and written files are indented.
 */
package org.talend.studiolite.p2.api.model;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.talend.core.model.general.Project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The features a project requires, kept as JSON in a file of the project ({@code .settings/requiredFeatures.json}):
 * {@code {"requiredInstallableUnits":[{"id":"..."}],"disable":false}}. A disabled model is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequiredFeaturesModel {

    /**
     * One mapper serves every read and write; a Jackson ObjectMapper that is configured once can
     * be shared across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Starts empty, so a new model or JSON without this field gives an empty list; an explicit
     * null in the JSON still sets null.
     */
    private List<InstallableUnitInfo> requiredInstallableUnits = new ArrayList<>();

    private boolean disable;

    public static RequiredFeaturesModel create() {
        return new RequiredFeaturesModel();
    }

    /**
     * @return null when the project has no such file
     */
    public static RequiredFeaturesModel loadRequiredFeaturesModel(IProgressMonitor monitor, Project project,
            String relPath) throws Exception {
        File file = new File(getProjectFolder(project), relPath);
        // A directory at that path also counts as no file and gives null.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return readModel(in);
        }
    }

    public static RequiredFeaturesModel readModel(InputStream in) throws Exception {
        return MAPPER.readValue(in, RequiredFeaturesModel.class);
    }

    public void save(IProgressMonitor monitor, Project project, String relPath) throws Exception {
        File file = new File(getProjectFolder(project), relPath);
        // If the folders cannot be made, writeValue then throws.
        file.getParentFile().mkdirs();
        MAPPER.writeValue(file, this);
    }

    /** A project's folder in the workspace is named by its technical label. */
    private static File getProjectFolder(Project project) {
        // Example: an instance location whose file part is /ws and a label DEMO give /ws/DEMO, so
        // relPath .settings/requiredFeatures.json resolves to
        // /ws/DEMO/.settings/requiredFeatures.json.
        return new File(Platform.getInstanceLocation().getURL().getFile(), project.getTechnicalLabel());
    }

    public List<InstallableUnitInfo> getRequiredInstallableUnits() {
        return requiredInstallableUnits;
    }

    public void setRequiredInstallableUnits(List<InstallableUnitInfo> requiredInstallableUnits) {
        this.requiredInstallableUnits = requiredInstallableUnits;
    }

    public boolean getDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
