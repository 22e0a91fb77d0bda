/*
 * Helpers for rule matching and view capture. selectRule picks the RuleConfig whose version list
 * best fits an installed app version, with findPreviousVersion making the version choice. The
 * suspend getBitmap wraps the callback-based ViewNode.getBitmap, which saves a node's bitmap to a
 * file and reports a path or a shared content URI. The rest builds a wrapper tree over view nodes,
 * reads request bodies and hashes or hex-encodes text.
 */
package app.rule

import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import app.prisavan.rule.RuleConfig
import app.prisavan.rule.ViewNodeWrapper
import fileutil.ensureDirectory
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.viewextract.ViewExtractSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import okhttp3.RequestBody
import okio.Buffer
import java.io.File
import java.security.MessageDigest

/**
 * 计算字符串的哈希值
 * @param algorithm 哈希算法名称，如 "SHA-256" 或 "MD5"
 * @return 返回对应的十六进制哈希字符串，如果计算失败返回空字符串
 */
fun String.hashString(algorithm: String): String {
    return try {
        val digest = MessageDigest.getInstance(algorithm)
        val hashBytes = digest.digest(this.toByteArray())
        // Each byte becomes two lowercase hex digits, so SHA-256 yields 64 characters; an unknown
        // algorithm name lands in the catch.
        hashBytes.bytesToHex()
    } catch (e: Exception) {
        LogUtil.logErrorDetail("", "digest failed, ${e.message}")
        ""
    }
}


// 查找适用的规则配置
fun List<RuleConfig>.selectRule(
    packageName: String,
    activityName: String,
    appVersion: String
): RuleConfig? {
    val rules = this.filter { it.packageName == packageName && it.activityName == activityName }
    if (rules.isEmpty()) {
        return null
    }
    // configVersion holds comma-separated versions, pooled from all matching rules; with pool
    // [1.0, 2.0] and app 1.5, the nearest lower version 1.0 is chosen, and the first rule listing
    // it wins.
    val allVersions = rules.flatMap { it.configVersion.split(",") }
    val targetVersion = allVersions.findPreviousVersion(appVersion) ?: return null
    LogUtil.logDebug("", "appVersion: $appVersion, targetVersion: $targetVersion")
    return rules.firstOrNull { it.configVersion.split(",").contains(targetVersion) }
}

fun List<String>.findPreviousVersion(appVersion: String): String? {
    // Parts compare numerically, non-numeric parts count as 0, and on an equal common prefix the
    // shorter list sorts first, so 1.2 comes before 1.2.0.
    val sortedVersions = (this + appVersion).sortedWith { o1, o2 ->
        val thisParts = o1.split('.').map { it.toIntOrNull() ?: 0 }
        val otherParts = o2.split('.').map { it.toIntOrNull() ?: 0 }
        for ((a, b) in thisParts.zip(otherParts)) {
            when {
                a < b -> return@sortedWith -1
                a > b -> return@sortedWith 1
            }
        }
        // 比较长度
        thisParts.size.compareTo(otherParts.size)
    }
    // The appended appVersion is the last of equal versions, so a listed equal version is the one before it.
    val currentIndex = sortedVersions.lastIndexOf(appVersion)
    return when {
        currentIndex < 0 -> null
        // Here nothing listed is lower or equal, and the first element is appVersion itself; for
        // list [2.0] and app 1.0 it returns 1.0, which no rule lists, so selectRule returns null.
        currentIndex == 0 -> sortedVersions.first()
        else -> sortedVersions[currentIndex - 1]
    }
}

/**
 * Unlike selectRule, this needs appVersion to appear literally in the comma list, with no version
 * ordering or fallback.
 */
fun List<RuleConfig>.findExactRule(
    packageName: String,
    activityName: String,
    appVersion: String
): RuleConfig? {
    return this.firstOrNull {
        it.packageName == packageName && it.activityName == activityName && it.configVersion.split(",").contains(appVersion)
    }
}

/**
 * The capture is launched on Dispatchers.Default and its callback resumes the continuation with
 * the path or URI; a throw resumes with null, and after 5000 ms withTimeoutOrNull gives null.
 */
suspend fun getBitmap(
    node: AssistStructure.ViewNode,
    packageName: String,
    name: String,
    returnAbsolutePath: Boolean = false
): String? = withTimeoutOrNull(5000) {
    suspendCancellableCoroutine { continuation ->
        CoroutineScope(Dispatchers.Default).launch {
            try {
                node.getBitmap(packageName, name, returnAbsolutePath) { path ->
                    continuation.resume(path)
                }
            } catch (throwable: Throwable) {
                continuation.resume(null)
            }
        }
    }
}

/**
 * Saves into ai_temp under the app's files directory and passes the opened descriptor and the
 * node's unique id to ViewExtractSDK; the callback gets null on failure, the absolute path when
 * isAbsolutePath, otherwise a content URI string.
 */
fun AssistStructure.ViewNode.getBitmap(
    activityName: String,
    nameKey: String,
    isAbsolutePath: Boolean,
    callback: (String?) -> Unit
) {
    try {
        val autofillId = autofillId
        // 生成唯一ID
        val viewUniqueId = ViewExtractSDK.getViewUniqueId(autofillId)

        // 创建临时文件用于保存位图数据
        val aiTempDir = BaseApplication.appContext.filesDir.path + "/ai_temp"

        val file = File(aiTempDir, "${System.currentTimeMillis()}_$nameKey.png")
        file.parentFile?.let { parent -> ensureDirectory(parent) }
        // 以读写方式打开文件，不存在时创建
        val pfd = ParcelFileDescriptor.open(
            file,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
        )
        ViewExtractSDK.getBitmapBytViewUniqueId(
            { viewId: Int, result: Boolean, data: Bundle? ->
                // A failed capture gives no picture.
                if (!result) {
                    callback(null)
                } else if (isAbsolutePath) {
                    callback(file.absolutePath)
                } else {
                    // A FileProvider failure reaches the callback as an empty string from
                    // getShareUri, not null.
                    val uriString = runCatching { file.getShareUri(BaseApplication.appContext, "com.oplus.aimemory") }
                        .onFailure { LogUtil.logErrorDetail("", "share file fail, ${it.message}") }
                        .getOrNull()
                    callback(uriString)
                }
            }, activityName, Bundle(), viewUniqueId, pfd
        )
    } catch (e: Exception) {
        // 处理异常，返回null
        LogUtil.logErrorDetail("", "getBitmap fail, ${e.message}")
        // Errors before the SDK call still report null, so the suspend wrapper resumes.
        callback(null)
    }
}

fun AssistStructure.ViewNode.getExtraClassName(): String? = extras?.getString("extraClassName")

/**
 * The authority is the package name plus .fileprovider, read access goes to grantPackage, and any
 * failure returns an empty string rather than null.
 */
fun File.getShareUri(context: Context, grantPackage: String): String? {
    return runCatching {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", this)
        context.grantUriPermission(grantPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri.toString()
    }.getOrElse {
        LogUtil.logErrorDetail("", "getShareUri error, ${it.message}")
        return ""
    }
}

fun RequestBody?.readSourceAsString(): String? {
    if (this == null) return null
    return Buffer().use { buffer ->
        writeTo(buffer)
        buffer.readUtf8()
    }
}

// 工具方法：将单个字节转换为两位十六进制字符串
fun Byte.byteToHex(): String {
    // Masking turns negative bytes into 0 to 255, so -1 gives ff, and 10 is padded to 0a.
    val hex = Integer.toHexString(this.toInt() and 0xFF)
    return if (hex.length == 1) "0$hex" else hex
}

fun ByteArray.bytesToHex(): String {
    val hexString = StringBuilder()
    for (byte in this) {
        hexString.append(byte.byteToHex())
    }
    return hexString.toString()
}

fun String.sha256(): String{
    return hashString("SHA-256")
}

/**
 * Recursively wraps each descendant, linking it to its parent wrapper and adding children in index
 * order.
 */
fun AssistStructure.ViewNode.buildNodeTree(parent: ViewNodeWrapper? = null): ViewNodeWrapper {
    val wrapper = ViewNodeWrapper(this, parent)

    // 遍历子节点并构建树结构
    for (i in 0 until childCount) {
        val childNode = getChildAt(i)
        val childWrapper = childNode.buildNodeTree(wrapper)
        wrapper.children.add(childWrapper)
    }

    return wrapper
}
