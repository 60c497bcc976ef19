/*
 * Mirrors a JSON payload of the form dataset.data, an array of MailboxRow records.
 */
package com.cylara.mobiaudit.opportunities.dao;

import java.util.ArrayList;

public class DataSetJSON {

    public DataSet dataset;

    public class DataSet {
        public ArrayList<MailboxRow> data;

        public DataSet() {
        }
    }


    public DataSetJSON() {

    }
}
