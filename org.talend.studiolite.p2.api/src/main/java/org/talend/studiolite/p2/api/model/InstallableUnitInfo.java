package org.talend.studiolite.p2.api.model;

import java.util.Objects;

import org.talend.core.service.IStudioLiteP2Service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A feature named by its id, as the project settings and the feature lists hold it. Two infos are equal when their
 * ids are.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InstallableUnitInfo implements IStudioLiteP2Service.IInstallableUnitInfo {

    private String id;

    private String name;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof InstallableUnitInfo && Objects.equals(id, ((InstallableUnitInfo) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
