package com.coloros.commons.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.coloros.commons.LogUtil
import java.io.File

/**
 * Saves text documents for the user. [saveDocument] writes the file into the public Documents folder;
 * where that is refused, [saveToMediaStore] lets the user pick the file in the system's documents UI,
 * and the caller writes it with [writeDocument] when the result [REQUEST_CODE_SAVE] comes back.
 * [openDocument] without a Uri lets the user pick a saved document (result [REQUEST_CODE_OPEN]), and
 * [viewDocument] opens one in a viewer.
 */
class DocumentUtils private constructor() {

    /** Throws when the folder can't be made or the file can't be written. */
    fun saveDocument(context: Context, fileName: String, content: String) {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        if (!folder.isDirectory && !folder.mkdirs()) {
            throw IllegalStateException("can't make $folder")
        }
        val file = File(folder, fileName)
        file.writeText(content)
        LogUtil.logDebug(TAG, "saveDocument: ${file.path}")
    }

    fun saveToMediaStore(activity: Activity, fileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(MIME_TYPE)
            .putExtra(Intent.EXTRA_TITLE, fileName)
        start(activity, intent, REQUEST_CODE_SAVE)
    }

    /** Returns false when the document can't be written. */
    fun writeDocument(context: Context, uri: Uri, content: String): Boolean {
        return runCatching {
            context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(content.toByteArray()) }
        }.onFailure { LogUtil.logErrorDetail(TAG, "writeDocument failed: ${it.message}") }.isSuccess
    }

    fun viewDocument(activity: Activity, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(activity, intent, null)
    }

    fun openDocument(activity: Activity, uri: Uri?) {
        if (uri != null) {
            viewDocument(activity, uri)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(MIME_TYPE)
        start(activity, intent, REQUEST_CODE_OPEN)
    }

    private fun start(activity: Activity, intent: Intent, requestCode: Int?) {
        try {
            if (requestCode == null) activity.startActivity(intent) else activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            LogUtil.logErrorDetail(TAG, "no app for ${intent.action}: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "DocumentUtils"
        private const val MIME_TYPE = "text/plain"
        const val REQUEST_CODE_SAVE = 255
        const val REQUEST_CODE_OPEN = 65535

        val instance by lazy { DocumentUtils() }
    }
}
