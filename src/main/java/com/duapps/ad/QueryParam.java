package com.duapps.ad;

/**
 * One request parameter: a name and its value.
 */
public class QueryParam {
    public final String name;
    /**
     * A null value is sent as an empty string by QueryString.build.
     */
    public final String value;

    public QueryParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
