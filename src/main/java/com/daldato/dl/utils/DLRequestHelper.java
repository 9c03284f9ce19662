/*
 * Fetches one page of video ad data for a slot from the ad server. loadNetAd fixes the request
 * options and calls requestAd. requestAd signals start and fails at once without network;
 * otherwise, on a pool thread, it builds the query from common params plus its own, sends it
 * through AdRequester and turns the datas object of a 200 response into an AdModel. Each failure
 * path hands the callback an AdError code and reports the request result with the elapsed time.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.os.SystemClock;

import com.daldato.dl.ad.base.AdModel;
import com.duapps.ad.AdError;
import com.duapps.ad.QueryParam;
import com.duapps.ad.QueryString;
import com.duapps.ad.base.AdRequester;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.CommonParams;
import com.duapps.ad.base.CommonUtils;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.base.ThreadPool;
import com.duapps.ad.base.TokenStore;
import com.duapps.ad.stats.StatsReporter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 *
 */
public class DLRequestHelper {

    /**
     * 用来打印log
     */
    private static final String TAG = "DLRequestHelper";

    /**
     * 广告请求的url
     */
    private static String baseUrl = "https://ads.example/adunion/slot/getDlAd?";

    /**
     * 用来请求网络的接口
     */
    private static void requestAd(final Context context, final int pid, final String sType,
                                  final int pageNumber, final String baseUrl, final String key, final String dlphase,
                                  final RequestCallback<AdModel> callback) {
        // onStart fires before the network check, so a caller sees onStart even when the request
        // fails at once.
        callback.onStart();
        // The token is read on the calling thread and used both in the common params and in the
        // resulting AdModel.
        final String token = TokenStore.getInstance(context).getToken();
        // 用来判断网络
        if (!CommonUtils.isNetworkAvailable(context)) {
            callback.onFail(AdError.NETWORK_ERROR.getErrorCode(), AdError.NETWORK_ERROR.getErrorMessage());
            return;
        }

        // Only onStart and the no-network failure happen on the caller's thread; building and
        // sending the request run on the pool.
        ThreadPool.getInstance().execute(new Runnable() {
            public void run() {
                // Taken from the monotonic clock; every result report carries the milliseconds
                // since this point.
                long startTime = SystemClock.elapsedRealtime();
                try {
                    List<QueryParam> params = CommonParams.build(context, token);

                    String play = "0";
                    // play is sent as 1 when the Play Store package is installed, otherwise 0.
                    if (CommonUtils.isInstalled(context, "com.android.vending")) {
                        play = "1";
                    }

                    params.add(new QueryParam("play", play));
                    params.add(new QueryParam("res", "1080*460,244*244,170*170,108*108"));
                    // The page size of 20 is also the count given to AdModel below, so the two
                    // stay equal.
                    params.add(new QueryParam("ps", "20"));
                    params.add(new QueryParam("pn", String.valueOf(pageNumber)));
                    params.add(new QueryParam("sid", String.valueOf(pid)));
                    params.add(new QueryParam("sType", sType));
                    // From loadNetAd these are native, for sType, and normal, for the phase.
                    params.add(new QueryParam("dllv", dlphase));
                    params.add(new QueryParam("pk", AdSettings.getInstance(context).getPk()));

                    String query = QueryString.build(params);

                    // The default base url ends with a question mark, so the built query string is
                    // appended to it directly.
                    URL urlNet = new URL(baseUrl + query);
                    LogHelper.d(TAG, "dl load Url ->" + urlNet.toString());

                    // The last argument is a per-pid value from AdSettings, passed together with
                    // the url and the response handler.
                    AdRequester.request(urlNet, new AdRequester.Callback() {

                        @Override
                        public void onFail(int errorCode, String errMsg) {
                            LogHelper.d(TAG, "dl load sType :" + sType + ", parse failed: " + errMsg);
                            // The callback always gets INTERNAL_ERROR here, while the stats report
                            // keeps the original code.
                            callback.onFail(AdError.INTERNAL_ERROR.getErrorCode(),
                                    AdError.INTERNAL_ERROR.getErrorMessage());
                            long costTime = SystemClock.elapsedRealtime() - startTime;
                            StatsReporter.reportRequestResult(context, pid, errorCode, costTime, null);
                        }

                        @Override
                        public void onSuccess(final int statusCode, AdRequester.Response response) {
                            // A non-200 status or a null response fails like onFail above.
                            if (statusCode == 200 && response != null) {
                                try {
                                    JSONObject rootJson = response.json;
                                    // A missing datas object throws JSONException and ends as
                                    // SERVER_ERROR, with -101 in the stats report.
                                    JSONObject datas = rootJson.getJSONObject("datas");
                                    // optString gives an empty string when logId is absent.
                                    String logId = datas.optString("logId");
                                    LogHelper.i(TAG, "dl load logID : " + logId + ", response ->"
                                            + rootJson.toString());
                                    AdModel model = new AdModel(token, logId, pid, sType,
                                            pageNumber, 20, datas);
                                    callback.onSuccess(statusCode, model);// 成功
                                    // 设置服务器响应相对时间
                                    // Stores the server relative time from the response for this
                                    // pid.
                                    AdSettings.getInstance(context).setRelativeTime(pid, response.relativeTime);

                                    long costTime = SystemClock.elapsedRealtime() - startTime;
                                    StatsReporter.reportRequestResult(context, pid, statusCode, costTime, logId);
                                } catch (JSONException e) {
                                    LogHelper.d(TAG, "dl load sType :" + sType
                                            + ",parse JsonException :", e);
                                    callback.onFail(AdError.SERVER_ERROR.getErrorCode(),
                                            AdError.SERVER_ERROR.getErrorMessage());
                                    long costTime = SystemClock.elapsedRealtime() - startTime;
                                    StatsReporter.reportRequestResult(context, pid, -101, costTime, null);
                                }
                            } else {
                                // Because this reuses onFail, a 404 reaches the callback as
                                // INTERNAL_ERROR but is reported to stats as 404.
                                onFail(statusCode, "http status " + statusCode);
                            }
                        }
                    }, AdSettings.getInstance(context).getRelativeTime(pid));
                } catch (MalformedURLException e) {
                    // Reached when the base url, for example one set through the dl.ad.url
                    // property, cannot form a URL; reported as -102.
                    LogHelper.d(TAG, "dl load sType :" + sType + ", parse exception.", e);
                    callback.onFail(AdError.UNKNOW_ERROR.getErrorCode(),
                            AdError.UNKNOW_ERROR.getErrorMessage());
                    long costTime = SystemClock.elapsedRealtime() - startTime;
                    StatsReporter.reportRequestResult(context, pid, -102, costTime, null);
                }
            }
        });
    }

    /**
     * 加载普通类型视频
     */
    public static void loadNetAd(Context context, int pid, RequestCallback<AdModel> callback) {
        // Always asks for page 1 of native ads in the normal phase; the empty key is not used by
        // requestAd. The system property dl.ad.url, when set, replaces the base url.
        requestAd(context, pid, "native", 1, System.getProperty("dl.ad.url", baseUrl), "", "normal", callback);
    }

}
