/*
 * Groups helpers for copying an asset to disk, formatting the current hour and minute, saving a
 * ByteBuffer to a file, unpacking a zip onto disk or into memory, and running a callback over a
 * file stream. The one stateful helper turns raw seconds into a pause-adjusted play time using
 * three fields kept across calls, so separate timelines need separate instances. The file methods
 * catch no I/O errors and leave them to the caller.
 */
package com.oplus.vfxsdk.common

import android.content.Context
import android.content.res.AssetManager
import android.text.format.DateFormat
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * @des 该类用于定义一些常用方法
 */
class Utils {
    companion object {
        const val TAG = "VFX:COE_LOGGER"

        var debugLog = false
        private const val HOUR_FORMAT_12 = "h"
        private const val HOUR_FORMAT_24 = "H"
        private const val MINUTE_FORMAT = "mm"
    }

    /**
     * A negative start marks the clock as not yet started; the first refreshTimestamp call sets
     * both times to its argument and clears the pause total.
     */
    private var mStartTime = -1.0
    private var mPauseStartTime = -1.0
    private var mAllPauseTime = 0.0

    /**
     * @des 将asset目录下的文件拷贝到本地指定目录
     * @param context 上下文对象
     * @param assetName 文件名
     * @param destinationDir 指定拷贝目标目录
     * @return 返回拷贝后的文件对象
     */
    @Throws(IOException::class)
    fun copyAssetToFile(context: Context, assetName: String, destinationDir: File?): File {
        val assetManager: AssetManager = context.assets
        // 打开asset文件
        val inputStream: InputStream = assetManager.open(assetName)
        // The asset name keeps its subfolders in the target, so "fx/a.bin" lands in
        // destinationDir/fx/a.bin.
        val destinationFile = File(destinationDir, assetName)
        // 确保目标目录存在
        if (!destinationFile.parentFile.exists()) destinationFile.parentFile.mkdirs()

        inputStream.use { input ->
            FileOutputStream(destinationFile).use { output ->
                val buffer = ByteArray(4 * 1024) // 使用大小为 4KB 的缓冲区
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1)
                    output.write(buffer, 0, bytesRead)

            }
        }
        return destinationFile
    }

    /**
     * @des 获取当前时间的时分字符串
     * @param context 上下文对象
     */
    fun getTime(context: Context): String {
        val cal = Calendar.getInstance()
        var hourStr = if (DateFormat.is24HourFormat(context)) {
            DateFormat.format(HOUR_FORMAT_24, cal) as String
        } else {
            DateFormat.format(HOUR_FORMAT_12, cal) as String
        }
        try {
            val hourItn = hourStr.toInt()
            // Pads to two digits, so 1 becomes "01"; if parsing fails, the unpadded string is kept
            // and only logged.
            hourStr = String.format("%02d", hourItn)
        } catch (e: Exception) {
            Log.e(TAG, "fail to parse hour string to int, hour = $hourStr")
        }
        var minStr = DateFormat.format(MINUTE_FORMAT, cal) as String
        try {
            val minItn = minStr.toInt()
            minStr = String.format("%02d", minItn)
        } catch (e : Exception) {
            Log.e(TAG, "fail to parse hour string to int, mimute = $minStr")
        }
        // The result has no separator: 9:05 in 12-hour mode yields "0905".
        return hourStr + minStr
    }

    /**
     * Returns seconds since the first call minus every gap longer than 0.5 s between consecutive
     * calls, treating such gaps as pauses. With calls at 10.0, 10.1 and 12.1, the last gap of 2.0
     * is added to the pause total, and the result is 12.1 - 10.0 - 2.0 = 0.1.
     */
    fun refreshTimestamp(time_second: Double): Double {
        if (mStartTime < 0) {
            mStartTime = time_second
            mPauseStartTime = time_second
            mAllPauseTime = 0.0
        }

        if (time_second - mPauseStartTime > 0.5) {
            mAllPauseTime += time_second - mPauseStartTime
        }
        mPauseStartTime = time_second
        return time_second - mStartTime - mAllPauseTime
    }


    @Throws(IOException::class)
    fun saveByteBufferToFile(byteBuffer: ByteBuffer, filePath: String): File {
        (byteBuffer as Buffer).rewind()

        val file = File(filePath)

        if (file.exists() && file.length().toInt() != byteBuffer.remaining()) file.delete()


        val fileOutputStream = FileOutputStream(file)
        fileOutputStream.use { outputStream ->
            val byteArray = ByteArray(byteBuffer.remaining())
            byteBuffer.get(byteArray)
            outputStream.write(byteArray)
        }

        return file
    }

    @Throws(IOException::class)
    fun unzip(zipFilePath: String, destDirectory: String) {
        val targetDir = File(destDirectory)

        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        // The trailing separator stops a sibling such as "out2" from passing the prefix test meant
        // for "out".
        val targetCanonicalPath = targetDir.canonicalPath + File.separator
        val buffer = ByteArray(1024)
        val fis = FileInputStream(zipFilePath)
        val zis = ZipInputStream(fis)
        var entry: ZipEntry?
        try {
        while (zis.nextEntry.also { entry = it } != null) {
            val filePath = "$destDirectory${File.separator}${entry!!.name}"
            val file = File(filePath)

            // 跳过解压后会落在目标目录之外的条目
            if (!file.canonicalPath.startsWith(targetCanonicalPath)) {
                zis.closeEntry()
                continue
            }

            if (!entry!!.isDirectory) {
                file.parentFile.let {
                    if (!it.exists())
                        it.mkdirs()
                }

                FileOutputStream(file).use { fos ->
                var len: Int
                while (zis.read(buffer).also { len = it } > 0) {
                    fos.write(buffer, 0, len)
                }
                }
            } else {
                file.mkdirs()
            }

            zis.closeEntry()
        }
        } finally {
            zis.close()
            fis.close()
        }
    }

    @Throws(IOException::class)
    fun unzipToMap(zipFilePath: String): HashMap<String, InputStream> {
        val fis = FileInputStream(zipFilePath)
        val zis = ZipInputStream(fis)
        val inputStreamMap = HashMap<String, InputStream>()
        var entry: ZipEntry?
        try {
        while (zis.nextEntry.also { entry = it } != null) {
            if (!entry!!.isDirectory) {
                // Each file entry is fully buffered in memory, so the returned streams need no
                // open zip, and the map holds all uncompressed data at once.
                val byteArrayOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var len: Int

                while (zis.read(buffer).also { len = it } != -1) {
                    byteArrayOutputStream.write(buffer, 0, len)
                }

                val byteArray = byteArrayOutputStream.toByteArray()
                val inputStream = ByteArrayInputStream(byteArray)

                val entryName = entry!!.name
                // The key is the entry path up to its first dot, so "dir/a.b.png" becomes "dir/a";
                // entries with the same stem, such as "a.png" and "a.json", share a key, and the
                // later one replaces the earlier.
                inputStreamMap[entryName.split(".")[0]] = inputStream
            }

            zis.closeEntry()
        }
        } finally {
            zis.close()
            fis.close()
        }
        return inputStreamMap
    }

    @Throws(FileNotFoundException::class)
    fun useFile(file: File, func: (fis: FileInputStream) -> Unit) {
        FileInputStream(file).use { fileInput ->
            func(fileInput)
        }
    }

}
