package com.duapps.ad;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class aa {
    /** The parameters as a URL query string, names and values encoded: "a=1&b=x%20y". */
    public static String a(List<y> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (y param : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param.a, "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.b == null ? "" : param.b, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
