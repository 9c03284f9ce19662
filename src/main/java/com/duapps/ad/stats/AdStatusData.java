package com.duapps.ad.stats;

import org.json.JSONObject;

/**
 * What a click report and the click handler need of an ad, taken from its entity.
 */
public class AdStatusData {
    /** The ad's entity. */
    public final JSONObject entity;
    /** The sid. */
    public int sid;
    /** The stats type. */
    public String sType;

    public AdStatusData(JSONObject entity) {
        this.entity = entity;
        // A missing sid reads as 0 and a missing sType as the empty string.
        this.sid = entity.optInt("sid");
        this.sType = entity.optString("sType");
    }

    /** The ad's package. */
    public String getPkg() {
        return entity.optString("pkg");
    }

    /** The ad's id. */
    public long getId() {
        // 0 when the entity has no id.
        return entity.optLong("id");
    }

    /** The log id of the request that brought the ad. */
    public String getLogId() {
        return entity.optString("logId");
    }

    /** Whether the ad's link goes straight to Google Play. */
    public boolean isDirectToPlay() {
        // A missing url reads as the empty string, which is not a Play link.
        return ClickHandler.isPlayLink(entity.optString("url"));
    }
}
