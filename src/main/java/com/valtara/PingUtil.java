/*
 * Runs the system ping with a packet count and a reply timeout in seconds, reads its merged output
 * line by line, and takes the average from the summary line.
 */
package com.valtara;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ping 工具: 调用系统 ping, 返回平均往返时间(毫秒), 失败返回 -1
 */
public class PingUtil {
    private static final String TAG = "PingUtil";
    /**
     * Skips the first number after "= " and captures the second: in "rtt min/avg/max/mdev =
     * 10.1/12.6/15.0/1.2 ms" the group is 12.6, which is returned as 13.
     */
    private static final Pattern AVG = Pattern.compile("= [\\d.]+/([\\d.]+)/");

    public static int ping(String ip, int count, int timeoutSec) {
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSec), ip)
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Returns at the first matching line; if ping prints no summary, for example when
                // every packet is lost, reading ends with the output and -1 is returned.
                for (String line; (line = reader.readLine()) != null; ) {
                    Matcher matcher = AVG.matcher(line);
                    if (matcher.find()) {
                        return Math.round(Float.parseFloat(matcher.group(1)));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ping Exception:" + e);
        }
        return -1;
    }
}
