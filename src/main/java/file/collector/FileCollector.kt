/*
 * Copies a user document into a fixed shared-storage folder under a timestamped name and returns
 * the new path, or an empty string when the copy is refused or fails. getDstFilePath drives the
 * flow: it rejects fold devices, empty paths and unsupported extensions, creates the target
 * folder, then copies through FileProvider streams when the source is readable, or else asks a
 * vendor package manager reached by reflection. That reflective path sizes the file first, then
 * waits up to two seconds for an observer callback whose result must start with "0". Both paths
 * enforce MAX_FILE_SIZE, and the object keeps no mutable state.
 */
package file.collector

import android.content.ContentResolver
import android.content.Context
import androidx.core.content.FileProvider
import app.prisavan.tracking.KeyLogTrack
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.oplus.content.IOplusPackageFileObserver
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object FileCollector {
    private const val TAG = "FileCollector"
    private const val OUT_MAGIC_DST_PATH = "/sdcard/Documents/AIMemory/"
    private const val MAX_FILE_SIZE = 50 * 1024 * 1024 // 50MB对应的字节数
    private val ALLOWED_EXTENSIONS = setOf("txt", "doc", "docx", "ppt", "pptx", "csv", "xls", "xlsx", "pdf")



    /**
     * Only the text after the last dot is compared, lowercased, so "Report.PDF" passes; a name
     * with no dot yields "" and is rejected.
     */
    fun isSupportedExtension(filename: String): Boolean {
        return ALLOWED_EXTENSIONS.contains(
            filename.substringAfterLast('.', "").lowercase()
        )
    }


    /**
     * Splits the last path segment at its last dot and puts "_" plus epoch seconds before the
     * extension, so "/x/a.b.pdf" at second 1234 becomes "a.b_1234.pdf". A dotless name gets no
     * extension, and the same name copied twice within one second maps to the same target.
     */
    fun buildDstFileName(filePath: String): String {
        val baseName = filePath.substringAfterLast('/').let { name ->
            val dotIndex = name.lastIndexOf('.')
            if (dotIndex >= 0) {
                name.substring(0, dotIndex) to name.substring(dotIndex + 1)
            } else {
                name to ""
            }
        }
        val (mainName, extension) = baseName
        val timestamp = System.currentTimeMillis() / 1000
        return buildString {
            append(mainName)
            append("_")
            append(timestamp)
            if (extension.isNotEmpty()) {
                append(".")
                append(extension)
            }
        }
    }
    /**
     * Uses mkdir, not mkdirs, so only the last folder is created and its parents must already
     * exist.
     */
    fun createDirectory(dirPath: String) {
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdir()
            LogUtil.logDebug(TAG, "dirPath make")
        } else {
            LogUtil.logDebug(TAG, "dirPath exists")
        }
    }

    /**
     * Asks the vendor getDocumentFileSize method for the size. It returns -1 when the manager or
     * method can't be reached, and -1 passes the size check in copyFileByPMS, so an unknown size
     * does not block the copy.
     */
    fun getFileSize(filePath: String): Long {
        return try {
            val oplusPackageManager = getOplusPackageManager() ?: return -1
            val method = oplusPackageManager.javaClass.getMethod("getDocumentFileSize", String::class.java)
            method.invoke(oplusPackageManager, filePath) as Long
        } catch (e: ReflectiveOperationException) {
            LogUtil.logErrorDetail(TAG, "getDocumentFileSize: reflection error")
            -1
        } catch (se: SecurityException) {
            LogUtil.logErrorDetail(TAG, "getDocumentFileSize: security error")
            -1
        }
    }

    /**
     * Each call builds a new instance through the no-arg constructor, forced accessible.
     * Reflection or security errors give null, so callers fall back to their own failure values.
     */
    fun getOplusPackageManager(): Any? {
        return try {
            val clazz = Class.forName("android.content.pm.OplusPackageManager")
            val constructor = clazz.getDeclaredConstructor().apply { isAccessible = true }
            constructor.newInstance()
        } catch (e: ReflectiveOperationException) {
            LogUtil.logErrorDetail(TAG, "getOplusPackageManager: reflection error")
            null
        } catch (se: SecurityException) {
            LogUtil.logErrorDetail(TAG, "getOplusPackageManager: security error")
            null
        }
    }

    /**
     * Calls copyDocumentFile(String, String, IOplusPackageFileObserver) and returns its Boolean,
     * which reports only the invocation. The copy outcome arrives later through the observer,
     * which is a proxy wrapping callBack when none is passed.
     */
    fun copyDocumentByReflection(
        srcFile: String,
        dstPath: String,
        observer: Any? = null,
        callBack: (result: String) -> Unit
    ): Boolean {
        return try {
            val oplusPackageManager = getOplusPackageManager() ?: return false
            val method = oplusPackageManager.javaClass.getMethod(
                "copyDocumentFile",
                String::class.java,
                String::class.java,
                IOplusPackageFileObserver::class.java
            )
            method.invoke(oplusPackageManager, srcFile, dstPath, observer ?: createObserverProxy(callBack)) as Boolean
        } catch (e: ReflectiveOperationException) {
            LogUtil.logErrorDetail(TAG, "copyDocumentFile: reflection error")
            false
        } catch (se: SecurityException) {
            LogUtil.logErrorDetail(TAG, "copyDocumentFile: security error")
            false
        }
    }

    /**
     * Every interface call on the proxy goes to handleFileCopyCallback. If building the proxy
     * throws a reflection error, a DummyObserver is returned instead.
     */
    fun createObserverProxy(callBack: (result: String) -> Unit): Any {
        return try {
            val observerClass = IOplusPackageFileObserver::class.java
            Proxy.newProxyInstance(
                observerClass.classLoader,
                arrayOf(observerClass)
            ) { _, method, args ->
                handleFileCopyCallback(callBack, method, args)
            }
        } catch (e: ReflectiveOperationException) {
            LogUtil.logErrorDetail(TAG, "Failed to create dummy observer")
            DummyObserver()
        }
    }

    /**
     * Holds no members and is returned only by createObserverProxy's error branch.
     */
    class DummyObserver

    /**
     * Only onFileCopyEvent is acted on. Its first argument is logged as the file name ("unknown"
     * if not a String), and its second, read as an Int (-1 otherwise), is passed to callBack as
     * text, so a result of 0 becomes "0".
     */
    private fun handleFileCopyCallback(
        callBack: (result: String) -> Unit,
        method: Method,
        args: Array<Any?>?
    ): Any? {
        if (method.name == "onFileCopyEvent") {
            val fileName = args?.get(0) as? String ?: "unknown"
            val result = args!![1] as? Int ?: -1

            LogUtil.logDebug(TAG, "onFileCopyEvent: $fileName, result: $result")
            callBack(result.toString())
        } else {
            LogUtil.logDebug(TAG, "Called unimplemented method: ${method.name}")
        }
        return null
    }

    /**
     * Files over MAX_FILE_SIZE are refused. Both paths are then mapped to content URIs under the
     * app's own ".fileprovider" authority and streamed in 8 KB blocks. A path the provider does
     * not expose makes getUriForFile throw, and the catch returns false.
     */
    fun copyFileLocally(srcPath: String, dstPath: String, context: Context): Boolean {
        LogUtil.logDebug(TAG, "copyFileByLocal start")
        val srcFile = File(srcPath)
        // A missing source reports length 0, passes the size check and fails later when opened.
        val size = srcFile.length()
        LogUtil.logDebug(TAG, "copyFileByLocal size: ${size / 1000.0}KB")

        if (size > MAX_FILE_SIZE) {
            LogUtil.logDebug(TAG, "file size > 50MB")
            return false
        }

        val dstFile = File(dstPath)
        try {

            val srcUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", srcFile)
            val dstUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", dstFile)
            val contentResolver: ContentResolver = context.contentResolver
            contentResolver.openInputStream(srcUri).use { inputStream ->
                contentResolver.openOutputStream(dstUri).use { outputStream ->
                    if (inputStream == null || outputStream == null) {
                        LogUtil.logDebug(TAG, "copyFileByLocal fail")
                        return false
                    }
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    // read returns -1 at the end of the stream, which ends the loop.
                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                    LogUtil.logDebug(TAG, "copyFileByLocal success")
                }
            }
            return true

        } catch (e: Throwable) {
            LogUtil.logErrorThrowable(TAG, "copyFileByLocal error ${e.message}", e)
        }
        return false
    }

    /**
     * Succeeds only when the callback text starts with "0". A timeout or a thrown call yields "",
     * and a non-Int result yields "-1"; both count as failure.
     */
    suspend fun copyFileByPMS(srcPath: String, dstPath: String): Boolean {
        LogUtil.logDebug(TAG, "getDocumentFileSize start")
        val size = getFileSize(srcPath)
        LogUtil.logDebug(TAG, "copyfile size: ${size / 1000.0}KB")
        if (size > MAX_FILE_SIZE) {
            LogUtil.logDebug(TAG, "file size > 50MB")
            return false
        }
        LogUtil.logDebug(TAG, "copyDocumentFile start, copy to:$dstPath")
        val callBackResult = getCopyDocumentFileResult(srcPath, dstPath)
        if (callBackResult.startsWith("0")) {
            return true
        }
        LogUtil.logDebug(TAG, "copyDocumentFile end")
        return false
    }

    /**
     * Bridges the observer callback to a suspend call. The continuation resumes with the callback
     * text, or with "" if copyDocumentByReflection throws. If that call returns without throwing
     * and no callback arrives, only the timeout ends the wait.
     */
    suspend fun getCopyDocumentFileResult(srcFile: String, dstPath: String): String {
        // If no callback arrives within 2000 ms, withTimeoutOrNull cancels the wait and an empty
        // string is returned as the result.
        return withTimeoutOrNull(2000L) {
            suspendCancellableCoroutine { continuation ->
                kotlin.runCatching {
                    copyDocumentByReflection(srcFile, dstPath) { result ->
                        LogUtil.logDebug(TAG, "copyDocumentFile result:$result")
                        continuation.resume(result)
                    }
                }.onFailure {
                    continuation.resume("")
                }
            }
        } ?: ""
    }

    /**
     * logCopyStart runs only after the fold and empty-path checks pass. logCopyEnd runs only after
     * an actual copy attempt, with "true" or "false".
     */
    suspend fun getDstFilePath(filePath: String, context: Context): String {
        if(ScreenUtil.isFoldDevice(context)){
            LogUtil.logDebug(TAG, "file collector not support pad")
            return ""
        }
        if (filePath.isNullOrEmpty()) return ""
        KeyLogTrack.logCopyStart()
        if (!isSupportedExtension(filePath)) {
            LogUtil.logDebug(TAG, "not valid file extension")
            return  ""
        }
        val dirPath = OUT_MAGIC_DST_PATH
        createDirectory(dirPath)
        val fileNameWithoutPath = buildDstFileName(filePath)
        // dirPath already ends with "/", so plain concatenation forms the full target path.
        val dstPath ="$dirPath$fileNameWithoutPath"
        val srcFile = File(filePath)
        // A source this app can read is copied with its own access. Otherwise the copy is handed
        // to the vendor manager through copyFileByPMS.
        if(srcFile.exists() && srcFile.canRead()){
        LogUtil.logDebug(TAG, "srcFile canRead, copyFileByLocal")
            val result = copyFileLocally(filePath, dstPath, context)
            LogUtil.logDebug(TAG, "copyFile end, result:$result")
            KeyLogTrack.logCopyEnd(result.toString())
            return if (result) dstPath else ""
        }else{
            LogUtil.logDebug(TAG, "srcFile can't Read, copyFileByPMS")
            val result = copyFileByPMS(filePath, dstPath)
            LogUtil.logDebug(TAG, "copyFile end, result:$result")
            KeyLogTrack.logCopyEnd(result.toString())
            return if (result) dstPath else ""
        }
    }
}
