package com.duapps.ad.base;

import android.content.Context;
import android.os.Build;

import com.duapps.ad.y;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The parameters every ad request carries.
 */
public class g_2 {
    public static List<y> a(Context context, String token) {
        List<y> params = new ArrayList<y>();
        params.add(new y("tk", token));
        params.add(new y("pkg", context.getPackageName()));
        params.add(new y("sdk", String.valueOf(Build.VERSION.SDK_INT)));
        params.add(new y("lc", Locale.getDefault().toString()));
        return params;
    }
}
