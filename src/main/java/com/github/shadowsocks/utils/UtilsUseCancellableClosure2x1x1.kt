package com.github.shadowsocks.utils

import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope

internal class UtilsUseCancellableClosure2x1x1(
        private val connection: HttpURLConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        connection.disconnect()
    }
}
