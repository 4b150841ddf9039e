package com.github.shadowsocks.utils

internal object UtilsHexClosure : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
