/*
 * Sorts the keys through a TreeSet and appends key=value pairs, recursing into nested bundles and
 * expanding object arrays: a bundle with b=2 and a=[x, y] gives {a=[x, y], b=2}.
 */
package util;

import android.os.Bundle;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Bundle 转成可读字符串 (键排序, 嵌套展开), null 返回 null
 */
public class BundleDumper {
    public static String dump(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            // A length above 1 means a pair already follows the opening brace, so the separator
            // goes before every pair but the first.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=');
            if (value instanceof Bundle) {
                sb.append(dump((Bundle) value));
            } else if (value instanceof Object[]) {
                sb.append(Arrays.toString((Object[]) value));
            } else {
                // Null values print as null; primitive arrays such as int[] are not Object[], so
                // they print as their default identity string.
                sb.append(value);
            }
        }
        return sb.append('}').toString();
    }
}
