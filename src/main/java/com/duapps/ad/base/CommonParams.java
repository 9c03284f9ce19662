/*
 * Builds the query parameters that every ad request shares: the caller's token, the app package,
 * the platform API level and the default locale. They are added in that order to a new list, which
 * the caller may extend.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.os.Build;

import com.duapps.ad.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The parameters every ad request carries.
 */
public class CommonParams {
    public static List<QueryParam> build(Context context, String token) {
        List<QueryParam> params = new ArrayList<QueryParam>();
        params.add(new QueryParam("tk", token));
        params.add(new QueryParam("pkg", context.getPackageName()));
        params.add(new QueryParam("sdk", String.valueOf(Build.VERSION.SDK_INT)));
        params.add(new QueryParam("lc", Locale.getDefault().toString()));
        return params;
    }
}
