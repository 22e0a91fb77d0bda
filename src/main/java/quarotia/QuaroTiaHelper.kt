package quarotia

import android.app.assist.AssistStructure
import android.os.Bundle
import android.os.ParcelFileDescriptor
import app.launch.ObserveLog
import com.oplus.viewextract.ViewExtractSDK
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets

object QuaroTiaHelper {

    private const val TAG = "QuaroTia"

    /**
     * file：不为空时，结果写入该文件并从中读取
     * bundleFill：设置viewextract请求参数
     * callback：viewextract回调
     */
    fun extractSpecificView(
        activityName: String,
        file: File? = null,
        bundleFill: ((Bundle) -> Unit)? = null,
        callback: ((Int, String?) -> Unit)? = null
    ) {
        // bundleFill runs first. If a file is given, any "parcel_file_descriptor" value it set is
        // overwritten below.
        val inputParcels = Bundle().apply {
            bundleFill?.invoke(this)
        }
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        file?.let {
            // MODE_CREATE creates the file if it does not exist, so the extractor has somewhere to
            // write the result.
            parcelFileDescriptor =
                ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_WRITE.or(ParcelFileDescriptor.MODE_CREATE))
            inputParcels.putParcelable("parcel_file_descriptor", parcelFileDescriptor)
        }
        ViewExtractSDK.requestSpecificQuaroTia(
            SpecificQuaroTiaCallback(callback, parcelFileDescriptor, file),
            inputParcels,
            activityName
        )
    }

    /**
     * viewextract整树
     */
    fun extractViewTree(
        activityName: String,
        bundleFill: ((Bundle) -> Unit)? = null,
        callback: ((Int, AssistStructure?) -> Unit)? = null
    ) {
        val requestParcels = Bundle()

        bundleFill?.invoke(requestParcels)
        ViewExtractSDK.requestQuaroTiaTree(ViewTreeExtractCallback(callback), requestParcels, activityName)
    }

    private class ViewTreeExtractCallback(
        private val callback: ((Int, AssistStructure?) -> Unit)?
    ) : ViewExtractSDK.OnExtractViewTreeCallback {

        override fun onError(errorCode: Int) {
            ObserveLog.warn(TAG, "request status is " + ExtractErrorCode.get(errorCode))
            callback?.invoke(errorCode, null)
        }

        override fun onViewAssistStructureCallBack(assistStructure: AssistStructure?) {
            // -1 表示成功
            ObserveLog.debug(TAG, "request status is ${ExtractErrorCode.get(-1)}")
            callback?.invoke(-1, assistStructure)
        }
    }

    private class SpecificQuaroTiaCallback(
        private val callback: ((Int, String?) -> Unit)?,
        private val parcelFileDescriptor: ParcelFileDescriptor?,
        private val file: File?
    ) : ViewExtractSDK.OnExtractViewTreeCallback {

        override fun onError(errorCode: Int) {
            ObserveLog.warn(TAG, "request status is " + ExtractErrorCode.get(errorCode))
            runCatching { parcelFileDescriptor?.close() }
            file?.delete()
            callback?.invoke(errorCode, null)
        }

        /**
         * This callback reports only through onHandleAssistData. The structure callback is
         * ignored.
         */
        override fun onViewAssistStructureCallBack(assistStructure: AssistStructure?) {}

        override fun onHandleAssistData(data: Bundle?) {
            callback?.let { cb ->
                var text: String? = null
                // 默认状态为 2；-1 表示成功，5 表示结果返回失败
                var status = 2
                try {
                    // The write descriptor is closed before the file is read back.
                    parcelFileDescriptor?.close()
                    val result = data?.getBundle("result")
                    if (result != null) {
                        val isSucceed = result.getBoolean("result")
                        if (isSucceed) {
                            var extracted = result.getString("text")
                            // When a file was supplied, its contents replace the "text" string
                            // from the bundle.
                            file?.apply {
                                extracted = FileInputStream(this).use {
                                    val digit = ByteArray(it.available())
                                    it.read(digit)
                                    String(digit, StandardCharsets.UTF_8)
                                }
                            }
                            // Status and text are set only after the file read succeeds. An
                            // exception during the read leaves status 2 and text null.
                            status = -1
                            text = extracted
                        } else {
                            status = 5
                            ObserveLog.warn(
                                TAG,
                                "Specific onHandleAssistData error for ${result.getString("error")}"
                            )
                        }
                    }
                } catch (e: Exception) {
                    ObserveLog.errorWithThrowable(TAG, "Specific onHandleAssistData error", e)
                } finally {
                    // This always runs once the callback exists. It removes the temporary file and
                    // delivers exactly one status to the caller, even after an exception.
                    file?.delete()
                    ObserveLog.debug(TAG, "request status is " + ExtractErrorCode.get(status))
                    cb.invoke(status, text)
                }
            }
        }
    }
}
