/*
 * Turns one server response page into AdData objects. Each entry of the "list" array is tagged
 * with the request's pid (as sid), sType and logId.
 */
package com.daldato.dl.ad.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ads from the ad server: datas holds "list", the ads.
 */
public class AdModel {
    private final List<AdData> adList = new ArrayList<AdData>();

    public AdModel(String token, String logId, int pid, String sType, int pageNumber, int pageSize,
                   JSONObject datas) throws JSONException {
        JSONArray list = datas.optJSONArray("list");
        // A missing "list" leaves the list empty.
        for (int i = 0; list != null && i < list.length(); i++) {
            // Each entry is copied through its text, so the put calls do not change the caller's
            // datas.
            JSONObject entity = new JSONObject(list.getJSONObject(i).toString());
            entity.put("sid", pid).put("sType", sType).put("logId", logId);
            adList.add(new AdData(entity));
        }
    }

    /**
     * The live list is returned, not a copy.
     */
    public List<AdData> getAdList() {
        return adList;
    }
}
