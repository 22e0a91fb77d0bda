/*
 * Writes bitmaps into a private folder under the app's files directory and exposes them and audio
 * files as FileProvider content URIs. Read access to those URIs is granted to one fixed external
 * package, and the files can later be deleted while the grant is revoked. Every suspend function
 * switches to Dispatchers.IO and reports failure by returning null, an empty string or false
 * rather than throwing. getDiskCachePath defines the folder that both saving and deleteByUri use,
 * so deleteByUri only finds files that sit directly in that folder.
 */
package app.prisavan.tracking

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.coloros.commons.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 描述: 与bitmap相关操作
 */
object BitmapShareHelper {
    private const val TAG = "BitmapShareHelper"
    private const val COMMON_TEMP_DIR = "ai_temp"

    /**
     * 将bitmap存储到本地，并生成uri
     * 生成uri之后，授予com.oplus.aimemory读取该uri的权限
     *
     * @param shareBitmap bitmap
     * @param fileName 文件名
     * @return uri字符串
     */
    suspend fun getGrantShareUri(
        context: Context,
        shareBitmap: Bitmap,
        fileName: String? = null,
    ): String? {
        return withContext(Dispatchers.IO) {
            val cachePath = getDiskCachePath(context)
            // Without a given name, a timestamped JPEG name is used, which matches saveToCache's
            // default format; repeated calls with the same fileName overwrite the same file.
            val name = fileName ?: "ai_shot_${System.currentTimeMillis()}.jpeg"
            var localUri: String? = null
            try {
                val myFile: File? = saveToCache(shareBitmap, cachePath, name)
                myFile?.let {
                    // The authority is the package name plus ".fileprovider", so a provider with
                    // that authority must be declared. A file outside the provider's paths makes
                    // getUriForFile throw, which is logged and leaves the result null.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
                    context.grantUriPermission(
                        "com.oplus.aimemory",
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    LogUtil.logDebug(TAG, "grant access screenshot permissions")
                    localUri = uri.toString()
                }
            } catch (e: Throwable) {
                LogUtil.logErrorDetail(TAG, "getLocalPath failed: ${e.message}")
            }
            localUri
        }
    }

    /**
     * 将录音文件生成uri
     * 生成uri之后，授予com.oplus.aimemory读取该uri的权限
     * @return uri字符串
     */
    suspend fun getAudioRecordUri(context: Context, audioRecordFile: File): String {
        return withContext(Dispatchers.IO) {
            var localUri: String? = null
            try {
                // Unlike getGrantShareUri, the file is exposed where it already is and is not
                // copied into the cache folder.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", audioRecordFile)
                context.grantUriPermission(
                    "com.oplus.aimemory",
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                LogUtil.logDebug(TAG, "grant access voice permissions $uri")
                localUri = uri.toString()
            } catch (e: Throwable) {
                LogUtil.logErrorDetail(TAG, "getLocalPath failed: ${e.message}")
            }
            // On failure localUri is null, so this returns an empty string.
            localUri.orEmpty()
        }
    }

    /**
     * 根据uri删除录音文件，或相片
     * 删除文件时，也取消了对应的uri访问权限
     * @param uri uri
     */
    suspend fun deleteByUri(context: Context, uri: String): Boolean {
        return withContext(Dispatchers.IO) {
            var isTrue = true
            try {
                // The read grant is revoked before the file is looked up, so it is withdrawn even
                // when the file turns out to be missing.
                context.revokeUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Only the text after the last "/" is kept and resolved against the cache folder,
                // so a URI ending in "/x/ai_shot_1.jpeg" targets ai_temp/ai_shot_1.jpeg whatever
                // its other segments are.
                val name = uri.substring(uri.lastIndexOf("/") + 1, uri.length)
                val deleteFile = File("${getDiskCachePath(context)}/$name")
                if (deleteFile.exists()) {
                    isTrue = deleteFile.delete()
                    LogUtil.logDebug(TAG, "delete access screenshot permissions $isTrue")
                } else {
                    LogUtil.logDebug(TAG, "deleteByUri failed: file is not exists")
                    isTrue = false
                }
            } catch (e: Throwable) {
                LogUtil.logErrorDetail(TAG, "deleteByUri failed: ${e.message}")
                isTrue = false
            }
            isTrue
        }
    }

    fun deleteFile(path: String): Boolean {
        var isTrue = true
        try {
            val deleteFile = File(path)
            // File.delete returns false rather than throwing when the file is absent or cannot be
            // removed.
            isTrue = deleteFile.delete()
        } catch (e: IOException) {
            LogUtil.logErrorDetail(TAG, "deleteFile failed: ${e.message}")
            isTrue = false
        }
        return isTrue
    }

    /**
     *
     * 获取文件存储路径
     */
    fun getDiskCachePath(context: Context): String {
        // Builds "<filesDir>/ai_temp" and tries to create it; a failure is only logged and the
        // path is still returned, so later writes there may fail.
        val localPath = context.filesDir.path.plus("/$COMMON_TEMP_DIR")
        try {
            File(localPath).ensureDirectory()
        } catch (e: Throwable) {
            LogUtil.logErrorDetail(TAG, "getDiskCachePath failed: ${e.message}")
        }
        return localPath
    }

    /**
     * 将Bitmap保存到本地
     *
     * @param bitmap bitmap
     * @param dirPath 文件夹路径
     * @param fileName 文件名
     * @param fileFormat 图片格式
     * @return 文件
     */
    fun saveToCache(
        bitmap: Bitmap,
        dirPath: String,
        fileName: String,
        fileFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    ): File? {
        LogUtil.logDebug(TAG, "saveToCache start")
        // A recycled bitmap cannot be compressed, so it is rejected up front with null.
        if (bitmap.isRecycled) {
            LogUtil.logErrorDetail(TAG, "saveToCache bitmap is recycled.")
            return null
        }
        val file = File("$dirPath/$fileName")
        try {
            file.parentFile?.ensureDirectory()
            val fileOutputStream = FileOutputStream(file)
            // use closes the buffered stream, which flushes and closes the FileOutputStream;
            // quality 100 asks for the least lossy JPEG output.
            BufferedOutputStream(fileOutputStream).use { bos ->
                bitmap.compress(fileFormat, 100, bos)
            }
            LogUtil.logDebug(TAG, "saveToCache compress file complete.")
            return file
        } catch (e: IOException) {
            LogUtil.logWarn(TAG, "saveToCache failed: ${e.message}")
        }
        return null
    }
}
