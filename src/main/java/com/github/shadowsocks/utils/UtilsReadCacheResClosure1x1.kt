package com.github.shadowsocks.utils

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class UtilsReadCacheResClosure1x1(
        private val context: Context,
        private val fileName: String,
        private val default: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
            File("${context.cacheDir.absolutePath}/$fileName").let {
                if (it.exists()) try {
                    it.readText().takeIf { text -> text.isNotEmpty() } ?: default
                } catch (_: Exception) { default } else default
            }
}
