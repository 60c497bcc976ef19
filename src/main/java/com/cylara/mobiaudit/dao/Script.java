/*
 * Holds a survey script's id, name, instance count and first Survey instance. Scripts sort by
 * name, and isWithOneInstanceThatIsNotTemplate combines the count with that first instance.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtils;

/**
 * A SurveyScript
 *
 */
public class Script implements Comparable<Script> {

    private Survey firstInstance;

	String id;

    int instances;

	String name;

    @Override
    public int compareTo(Script another) {
        // Names compare case-sensitively, and a null name on either side throws
        // NullPointerException.
        return getName().compareTo(another.getName());
    }

    public Survey getFirstInstance() {
        return firstInstance;
    }

    public String getId() {
        return id;
    }

    public int getInstances() {
        return instances;
    }

    public String getName() {
        return name;
    }

    public String getNameUnescaped() {
        String s = StringUtils.unescapeAndEncode(getName());
        // The result of the first pass is run through unescapeAndEncode again. Text that is still
        // escaped after one pass gets decoded as well.
        s = StringUtils.unescapeAndEncode(s);
        return s;
    }

    public boolean isWithOneInstanceThatIsNotTemplate() {
        // The && short-circuits, so firstInstance is read only when the count is exactly 1. It
        // must be set in that case, or this call throws NullPointerException.
        return getInstances() == 1 && !getFirstInstance().isTemplate();
    }

    public void setFirstInstance(Survey firstInstance) {
        this.firstInstance = firstInstance;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public void setName(String name) {
        this.name = name;
    }

}
