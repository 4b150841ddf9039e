/*
 * Splits on & and splits each pair at its first =, decoding key and value as UTF-8 form encoding:
 * a=1&b=x+y%21&c&t=p=q gives a=1, b="x y!", c as an empty value and t="p=q".
 */
package util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * URI 查询串 a=1&b=2 的参数 (已解码), 没有的参数为 null
 */
public class QueryParams {
    private final Map<String, String> params = new HashMap<>();

    public QueryParams(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated key keeps its last value; a malformed percent escape makes the
            // constructor throw IllegalArgumentException.
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public String get(String name) {
        return params.get(name);
    }
}
