package org.talend.studiolite.p2.featmanage.util;

/**
 * A component an item uses, by name and version, or a distribution the item runs on (then the name is the
 * distribution's version string). Its text is the key of the scanners' maps: components of the same name and
 * version, and distributions of the same name, are one entry.
 */
public class ComponentResult {

    private String name;

    private String version;

    private boolean joblet;

    private boolean distribution;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isJoblet() {
        return joblet;
    }

    public void setJoblet(boolean joblet) {
        this.joblet = joblet;
    }

    public void setDistribution(boolean distribution) {
        this.distribution = distribution;
    }

    @Override
    public String toString() {
        return distribution ? "distribution:" + name : name + ":" + version;
    }
}
