// Stand-in for the memory app (com.oplus.aimemory), which is another program: its store provider
// (authority com.oplus.aimemory.memory) as datastore.saveWithoutMemoryId / saveWithMemoryId call
// it. call("saveMemory", memoryId or null, {data, thing, screenshot, processed, continuousStop})
// stores a new memory (a new id) or one more stage of the memory memoryId, in a JSON file under
// the files folder, and answers {memoryId}. Used by runs and tests (registered by them; not in the
// manifest).
package com.oplus.aimemory

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class MemoryStoreProvider : ContentProvider() {

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "saveMemory" || extras == null) return null
        val dir = directory(context!!)
        val memoryId = arg?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val file = File(dir, "$memoryId.json")
        if (arg != null && !file.exists()) {
            Log.w(TAG, "no memory $arg")
            return null
        }
        val memory = if (file.exists()) JSONObject(file.readText()) else JSONObject().put("memoryId", memoryId)
        val stage = JSONObject()
            .put("data", extras.getString("data")?.let { JSONObject(it) } ?: JSONObject.NULL)
            .put("thing", extras.getString("thing")?.let { JSONObject(it) } ?: JSONObject.NULL)
            .put("screenshot", extras.getString("screenshot"))
            .put("processed", extras.getBoolean("processed"))
        memory.put("stages", (memory.optJSONArray("stages") ?: JSONArray()).put(stage))
        if (extras.getBoolean("continuousStop")) memory.put("closed", true)
        file.writeText(memory.toString())
        val data = stage.optJSONObject("data")
        Log.i(TAG, "memory $memoryId, stage ${memory.getJSONArray("stages").length()}: " +
            "${data?.optString("title")} | ${data?.optString("sceneName")} | ${data?.optString("text")?.take(80)}")
        return Bundle().apply { putString("memoryId", memoryId) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        private const val TAG = "aimemory"
        const val AUTHORITY = "com.oplus.aimemory.memory"

        private fun directory(context: Context) = File(context.filesDir, "aimemory").apply { mkdirs() }

        /** The memories stored so far, oldest first. */
        fun memories(context: Context): List<JSONObject> =
            directory(context).listFiles().orEmpty().sortedBy { it.lastModified() }.map { JSONObject(it.readText()) }
    }
}
