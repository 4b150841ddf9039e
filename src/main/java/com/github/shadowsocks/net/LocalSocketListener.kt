/*
 * Declares only a private log tag string, visible within this file alone.
 */
package com.github.shadowsocks.net

private const val TAG = "LocalSocketListener"
