/*
 * Holds small function objects: byte-to-hex formatting, reading a cache file with a fallback, and
 * disconnecting an HTTP connection when invoked.
 */
package com.github.shadowsocks.utils

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope

internal object HexClosure : (Byte) -> CharSequence {
    /**
     * Gives two uppercase hex digits, so 10 becomes "0A" and -1 becomes "FF".
     */
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}

internal class ReadCacheResClosure(
        private val context: Context,
        private val fileName: String,
        private val default: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
            File("${context.cacheDir.absolutePath}/$fileName").let {
                if (it.exists()) try {
                    // A missing, unreadable or empty file yields default.
                    it.readText().takeIf { text -> text.isNotEmpty() } ?: default
                } catch (_: Exception) { default } else default
            }
}

internal class UseCancellableClosure(
        private val connection: HttpURLConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        connection.disconnect()
    }
}
