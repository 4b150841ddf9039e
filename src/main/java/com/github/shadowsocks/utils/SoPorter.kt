/*
 * Copies the APK's native .so entries into the app's files directory. portSo runs on the IO
 * dispatcher and extracts only while useLocalNativeSo is false and isSoFileExists finds too few
 * entries in the native library directory, setting the flag when unZipSoFiles returns true. Each
 * on-disk copy is compared by CRC32 with its zip entry and rewritten only when the two differ.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.util.Log
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.GuardedProcessPool
import java.io.File
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SoPorter {
    private const val TAG = "SoPorter"
    /**
     * Set only after a successful extraction; once true, every later portSo call returns without
     * touching the disk.
     */
    var useLocalNativeSo = false

    suspend fun portSo(context: Context) {
        Log.i("SoPorter", "portSo:  ${Thread.currentThread().name}")

        // The listing, zip reading and file writes all block, so they run on the IO dispatcher and
        // the caller suspends until they finish.
        withContext(Dispatchers.IO) {
            Log.i("SoPorter", "portSo:  ${Thread.currentThread().name}")

            // Extract the .so files only when they are not already present
            if (!useLocalNativeSo) {
                if (!isSoFileExists()) {
                    if (unZipSoFiles(context)) {
                        useLocalNativeSo = true
                    }
                }
            }
        }
    }

    private fun isSoFileExists(): Boolean {
        val ls = execLs(Core.deviceStorage.getNativeLibraryDir())
        Log.i("SoPorter", "isSoFileExists: ${ls.size}")
        // More than one entry counts as present, so an empty or single-entry listing leads to
        // extraction.
        return ls.size > 1
    }

    private fun unZipSoFiles(context: Context): Boolean {
        try {
            val apkPath = context.packageResourcePath
            val zip = ZipFile(apkPath)
            val targetDir = context.filesDir.path
            val unZipedFiles = arrayListOf<String>()
            zip.use { zip.entries().toList().forEach { entry ->
                if (entry.toString().endsWith(".so")) {
                    unZipedFiles += entry.toString()
                    // The entry name keeps its folders, so lib/abi/libx.so lands at
                    // filesDir/lib/abi/libx.so, and its parent folder is made first.
                    val zipEntryFile = File(targetDir, entry.toString())
                    val filesDirPath = zipEntryFile.path
                    val fileName = filesDirPath.split(File.separator).last()
                    val targetFilePath = filesDirPath.replace(fileName, "")
                    val storeDir = File(targetFilePath)
                    if (!storeDir.exists()) storeDir.mkdirs()
                    // A freshly created empty file checksums to 0, so it is filled below unless
                    // the entry's recorded CRC is also 0.
                    if (!zipEntryFile.exists()) {
                        zipEntryFile.createNewFile()
                        zipEntryFile.setExecutable(true)
                    }
                    val fileCRC32 = CRC32().also {
                        it.update(zipEntryFile.readBytes())
                    }
                    Log.i(
                        TAG,
                        "unZipSoFiles: file crc = ${fileCRC32.value} entry crc  = ${entry.crc} "
                    )
                    if (fileCRC32.value != entry.crc) {
                        val inputStream = zip.getInputStream(entry)
                        val fileOutputStream = FileOutputStream(zipEntryFile)
                        val buf = ByteArray(1024)
                        var num: Int
                        while (-1 != inputStream.read(buf).also { num = it }) {
                            fileOutputStream.write(buf, 0, num)
                        }
                        inputStream.close()
                        fileOutputStream.flush()
                        fileOutputStream.close()
                        zipEntryFile.setExecutable(true)
                        Log.i(
                            TAG,
                            "unZipSoFiles: " +
                                    "file = $fileName " +
                                    "${zipEntryFile.length() == entry.size} $zipEntryFile"
                        )
                    } else {
                        Log.i(
                            TAG,
                            "unZipSoFiles: is UnZipEd ${context.applicationInfo.nativeLibraryDir}"
                        )
                    }
                }
            } }
            // Counts the .so entries found in the APK, not the files rewritten.
            if (unZipedFiles.size < 7) {
                //文件丢失
                GuardedProcessPool.reportFileList("so list is not enough")
            }
            // Returns true even when the count is short; only an exception gives false, which
            // leaves useLocalNativeSo unset so the next portSo tries again.
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
}
