package com.duapps.ad.base;

/**
 * Result of an ad request: onStart, then onFail or onSuccess.
 */
public interface RequestCallback<T> {
    void onStart();

    /**
     * Ends the request. onSuccess does not follow it.
     */
    void onFail(int errorCode, String errorMsg);

    void onSuccess(int code, T data);
}
