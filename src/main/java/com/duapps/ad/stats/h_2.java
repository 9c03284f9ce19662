package com.duapps.ad.stats;

import org.json.JSONObject;

/**
 * What a click report and the click handler need of an ad, taken from its entity.
 */
public class h_2 {
    /** The ad's entity. */
    public final JSONObject a;
    /** The sid. */
    public int b;
    /** The stats type. */
    public String c;

    public h_2(JSONObject entity) {
        this.a = entity;
        this.b = entity.optInt("sid");
        this.c = entity.optString("sType");
    }

    /** The ad's package. */
    public String b() {
        return a.optString("pkg");
    }

    /** The ad's id. */
    public long c() {
        return a.optLong("id");
    }

    /** The log id of the request that brought the ad. */
    public String n() {
        return a.optString("logId");
    }

    /** Whether the ad's link goes straight to Google Play. */
    public boolean p() {
        return f_2.isPlayLink(a.optString("url"));
    }
}
