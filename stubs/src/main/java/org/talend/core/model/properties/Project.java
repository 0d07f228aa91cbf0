package org.talend.core.model.properties;

/**
 * Host stand-in: what the host stores of a project in its repository, here its product type (such as DI); null when
 * the project names none.
 */
public class Project {

    private final String type;

    public Project(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
