// Stand-in for the host platform's API: only the members that the plugin calls.
package com.valtarex.mtp.core.generic.data.repository;

/**
 * A query in JSON text, with the projection of the fields to return.
 */
public class Filter {

    private String query;
    private String propertyNames;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Kept, but the stand-in's services return whole documents.
     */
    public void setPropertyNames(String propertyNames) {
        this.propertyNames = propertyNames;
    }
}
