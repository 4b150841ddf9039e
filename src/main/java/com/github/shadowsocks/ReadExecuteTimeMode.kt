/*
 * Three constant modes, ReadOnly, AutoRead and ReadByDay, carrying no data or behavior.
 */
package com.github.shadowsocks

enum class ReadExecuteTimeMode {
    ReadOnly,
    AutoRead,
    ReadByDay
}
