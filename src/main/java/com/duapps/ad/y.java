package com.duapps.ad;

/**
 * One request parameter: a name and its value.
 */
public class y {
    public final String a;
    public final String b;

    public y(String name, String value) {
        this.a = name;
        this.b = value;
    }
}
