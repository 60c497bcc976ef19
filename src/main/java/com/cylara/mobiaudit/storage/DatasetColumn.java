package com.cylara.mobiaudit.storage;

/**
 * One column of a dataset resource, as the inbox describes it.
 */
public class DatasetColumn {

    /**
     * The column name as given; queryDataset double-quotes it, doubling any inner quote, to build
     * the SELECT list.
     */
    private String name;

    public String getName() {
        return name;
    }
}
