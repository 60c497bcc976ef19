/*
 * Holds a project's id, name, closed flag and its instance and sample-point counts as a plain
 * mutable value. compareTo orders projects by their raw stored name, so lists of projects sort
 * alphabetically. getNameUnescaped gives the display form of the name.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtils;

/**
 * Represents a project, with its instance and sample point counts
 *
 */
public class Project implements Comparable<Project> {

	boolean closed;

	String id;

    int instanceCount;

	String name;

    int samplePoints;

    @Override
    public int compareTo(Project another) {
        // This is case-sensitive String ordering. Both names must be set before sorting, because a
        // null name on either side throws NullPointerException.
        return getName().compareTo(another.getName());
    }

    public String getId() {
        return id;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public String getName() {
        return name;
    }

    /**
     * The stored name is left as it is. Sorting still uses the raw name, not this unescaped form.
     */
    public String getNameUnescaped() {
        return StringUtils.unescapeAndEncode(name);
    }

    public int getSamplePoints() {
        return samplePoints;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSamplePoints(int samplePoints) {
        this.samplePoints = samplePoints;
    }


}
