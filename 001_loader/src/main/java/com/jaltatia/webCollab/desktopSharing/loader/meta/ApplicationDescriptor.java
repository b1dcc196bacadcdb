package com.jaltatia.webCollab.desktopSharing.loader.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the loader needs of an application: its jars, the base URL they are downloaded from, the main
 * class and its parameters. Two descriptors with the same content are equal.
 */
public class ApplicationDescriptor {

    private final String resourceBaseUrl;
    private final String mainClass;
    private final List<AppResource> resources = new ArrayList<AppResource>();
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public ApplicationDescriptor(String resourceBaseUrl, String mainClass) {
        this.resourceBaseUrl = resourceBaseUrl;
        this.mainClass = mainClass;
    }

    public String getResourceBaseUrl() {
        return resourceBaseUrl;
    }

    public String getMainClass() {
        return mainClass;
    }

    public List<AppResource> getResources() {
        return resources;
    }

    /**
     * The parameters in descriptor order; the map can be changed.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * @return the resources of the newer descriptor that this one lacks
     */
    public Collection<AppResource> getDiffResources(ApplicationDescriptor newer) {
        Collection<AppResource> diff = new HashSet<AppResource>(newer.getResources());
        diff.removeAll(resources);
        return diff;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ApplicationDescriptor)) {
            return false;
        }
        ApplicationDescriptor other = (ApplicationDescriptor) o;
        return resourceBaseUrl.equals(other.resourceBaseUrl) && mainClass.equals(other.mainClass) &&
                resources.equals(other.resources) && params.equals(other.params);
    }

    @Override
    public int hashCode() {
        return resources.hashCode();
    }

    @Override
    public String toString() {
        return "ApplicationDescriptor{" +
                "resourceBaseUrl='" + resourceBaseUrl + '\'' +
                ", mainClass='" + mainClass + '\'' +
                ", resources=" + resources +
                ", params=" + params +
                '}';
    }
}
