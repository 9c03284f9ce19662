/*
 * Joins request parameters into a form-encoded query string.
 */
package com.duapps.ad;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class QueryString {
    /** The parameters as a URL query string, names and values encoded: "a=1&b=x%20y". */
    public static String build(List<QueryParam> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // An empty list gives "". Parameters keep their list order, and duplicate names are
            // all written.
            for (QueryParam param : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns a space into "+". A null value is written as "name=".
                sb.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this path is not expected.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
