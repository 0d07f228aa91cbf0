package org.talend.studiolite.p2.featmanage.workbench;

/**
 * Where the workbench model files of the p2 profiles are kept: a folder of the workspace (the instance area) whose
 * files are named after the profile they belong to, so that the files of a deleted project's profiles can be removed
 * with them.
 */
public class LiteStudioResourceHandler {

    /** Relative to the workspace. */
    public static final String STORAGE_FOLDER = ".metadata/.plugins/org.talend.studiolite.p2.featmanage";
}
