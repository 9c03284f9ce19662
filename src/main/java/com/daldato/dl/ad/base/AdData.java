/*
 * Wraps one ad's JSON entity with two flags, valid and videoLoaded, that are set after creation.
 * The getters read named fields of the entity. The flags and the entity's text travel together
 * through a Parcel. The entity is public and final, so every holder of an AdData shares the same
 * JSONObject.
 */
package com.daldato.dl.ad.base;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad: its entity (the server's fields plus sid, sType and logId of the request) and whether it
 * may still be shown.
 */
public class AdData implements Parcelable {
    /**
     * The ad's fields. AdModel adds sid, sType and logId to the server's own fields.
     */
    public final JSONObject adEntity;
    /**
     * Starts true, so a new ad may be shown until something calls setValid(false).
     */
    private boolean valid = true;
    private boolean videoLoaded;

    public AdData(JSONObject adEntity) {
        this.adEntity = adEntity;
    }

    /**
     * optInt gives 0 when sid is absent or not numeric. The optString getters below give "" for an
     * absent field.
     */
    public int getsId() {
        return adEntity.optInt("sid");
    }

    public long getId() {
        return adEntity.optLong("id");
    }

    public String getPkg() {
        return adEntity.optString("pkg");
    }

    public String getLogId() {
        return adEntity.optString("logId");
    }

    public String getsType() {
        return adEntity.optString("sType");
    }

    public String getTitle() {
        return adEntity.optString("title");
    }

    public String getButtonDes() {
        return adEntity.optString("buttonDes");
    }

    public String getIconUrl() {
        return adEntity.optString("icon");
    }

    public String getBkgImg() {
        return adEntity.optString("bkgImg");
    }

    public String getButtonImg() {
        return adEntity.optString("btnImg");
    }

    public String getVideoUrl() {
        return adEntity.optString("videoUrl");
    }

    /**
     * An absent or empty videoUrl makes the ad a non-video ad.
     */
    public boolean isVideo() {
        return !TextUtils.isEmpty(getVideoUrl());
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    public void setVideoLoaded(boolean videoLoaded) {
        this.videoLoaded = videoLoaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (entity text, valid, videoLoaded) must match the read order in
        // createFromParcel, or the flags would swap.
        dest.writeString(adEntity.toString());
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(videoLoaded ? 1 : 0);
    }

    public static final Creator<AdData> CREATOR = new Creator<AdData>() {
        @Override
        public AdData createFromParcel(Parcel in) {
            try {
                // Entity text that does not parse as JSON becomes an IllegalArgumentException. A
                // flag is true only when its int reads back as 1.
                AdData data = new AdData(new JSONObject(in.readString()));
                data.valid = in.readInt() == 1;
                data.videoLoaded = in.readInt() == 1;
                return data;
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };
}
