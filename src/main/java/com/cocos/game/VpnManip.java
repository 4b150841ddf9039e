/*
 * Keeps a list of hosts in a semicolon-joined string, writes it to bypass.acl in the app's files
 * directory, and reports that path only once the list has hosts. It also checks VPN permission and
 * tests whether a host accepts TCP connections on a background thread, passing the result to a
 * script callback. The shared state is the static mIgnoreHosts string.
 */
package com.cocos.game;

import android.content.Intent;
import android.net.VpnService;

import cc.evrofen.common.Log;

import com.manager.SDKManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class VpnManip
{
    private static final String TAG = VpnManip.class.getSimpleName();

    private static String mIgnoreHosts = "";

    /**
     * The log always shows the full path, but an empty string is returned while no host has been
     * pushed.
     */
    public static String aclFilePath()
    {
        Log.e(TAG, "aclFilePath:" + SDKManager.getInstance().getContext().getFilesDir().getAbsolutePath() + "/bypass.acl");
        if (mIgnoreHosts.isEmpty()) return "";
        else return SDKManager.getInstance().getContext().getFilesDir().getAbsolutePath() + "/bypass.acl";
    }

    /**
     * VpnService.prepare returns null when the app is already allowed to run a VPN, and otherwise
     * returns an intent that asks the user.
     */
    private static boolean hasVpnConnectPermission()
    {
        Intent intent = VpnService.prepare(SDKManager.getInstance().getContext());
        return intent == null;
    }

    /**
     * i is a 1-based position among maxCount hosts. Calling with (1,3,"a"), then (2,3,"b"), then
     * (3,3,"c") builds "a;b;c" and writes it on the third call.
     */
    private static void pushIgnoreHost(int i, int maxCount, String host)
    {
        // Position 1 restarts the list, so a new batch replaces the old one.
        if (i == 1) mIgnoreHosts = host;
        else mIgnoreHosts += ";" + host;

        if (i == maxCount)
        {
            Log.e(TAG, "mIgnoreHosts:" + mIgnoreHosts);
            // mIgnoreHosts was set just above, so aclFilePath returns the real path here rather
            // than an empty string.
            File fileA = new File(aclFilePath());
            if (!fileA.getParentFile().exists())
            {
                fileA.getParentFile().mkdirs();
            }

            writeFileString(fileA, mIgnoreHosts);
        }
    }

    /**
     * Returns the file's text decoded with the default charset, or an empty string if opening or
     * reading fails.
     */
    public static String readFileString(File file)
    {
        String res = "";
        try (FileInputStream fin = new FileInputStream(file))
        {
            // available() is used as the file size, and the whole content is read in one call.
            int length = fin.available();
            //读取文件内容
            byte[] buffer = new byte[length];
            fin.read(buffer);
            //解码为字符串
            res = new String(buffer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return res;

    }

    /**
     * Runs on a new thread so the blocking connect stays off the caller's thread. The outcome is
     * sent back as JavaScript.
     */
    private static void socketConnect(final String host, final int port, final int timeoutSecond, final String callback)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // The result is -1 for any failure or timeout and 0 once connected.
                int value = -1;

                try (Socket socket = new Socket())
                {
                    SocketAddress socketAddress = new InetSocketAddress(host, port);
                    Log.e(TAG, "socketConnect 1建立连接：" + socket + " isConnected:" + false);
                    // The timeout is converted from seconds to milliseconds; with Socket.connect,
                    // 0 means wait without limit.
                    socket.connect(socketAddress, timeoutSecond * 1000);
                    boolean isConnected = socket.isConnected();
                    Log.e(TAG, "socketConnect 2建立连接：" + socket + " isConnected:" + isConnected);

                    if (isConnected)
                    {
                        value = 0;
                    }
                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "socketConnect UnknownHostException:" + e);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "socketConnect Exception:" + e);
                }

                // For a callback named onPing and a successful connect, this builds "onPing(0);".
                // Locale.US keeps the digits in ASCII.
                final String js = String.format(Locale.US, "%s(%d);", callback, value);
                SDKManager.getInstance().evalString(js);
            }
        }.start();
    }

    /**
     * Replaces the file's content with res encoded in the default charset; write errors are only
     * printed.
     */
    public static void writeFileString(File file, String res)
    {
        try (FileOutputStream fout = new FileOutputStream(file))
        {
            byte[] bytes = res.getBytes();
            fout.write(bytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
