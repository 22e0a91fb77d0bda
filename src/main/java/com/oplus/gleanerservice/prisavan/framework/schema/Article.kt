/*
 * Holds one article's captured content and engagement state and turns it into a JSON string for
 * writing. getWriteString builds the base object from the default conversion, then adds each
 * non-null attachment or comment list under its own key before turning the object into text.
 */
package com.oplus.gleanerservice.prisavan.framework.schema

import androidx.annotation.Keep
import app.extension.JsonExclude
import app.extension.toJson
import app.extension.toJsonObject
import org.json.JSONException

/**
 * Article data with its attachments, comments and engagement counts.
 *
 * The attachment and comment lists are left out of the default serialization
 * and written as JSON arrays in [getWriteString].
 */
@Keep
data class Article(
    val screenshot: String,
    val deeplink: String? = null,
    val dataTitle: String? = null,
    val dataAuthor: String? = null,
    val publishTime: String? = null,
    @JsonExclude val attachedLinks: List<String>? = emptyList(),
    @JsonExclude val attachedDocs: List<String>? = emptyList(),
    @JsonExclude val attachedAuds: List<String>? = emptyList(),
    @JsonExclude val attachedVids: List<String>? = emptyList(),
    @JsonExclude val comments: List<Comment>? = emptyList(),
    val commentCount: String? = null,
    val isLike: Boolean = false,
    val favoriteCount: String? = null,
    val isCollect: Boolean = false,
    val collectCount: String? = null,
    val shareCount: String? = null,
    val extraData: String? = null,
) : Thing() {
    /**
     * Keys that the list fields are written under; these names are what readers of the written
     * JSON look up.
     */
    companion object {
        private const val FIELD_ATTACHED_LINKS = "attachedLinks"
        private const val FIELD_ATTACHED_PICS = "attachedPics"
        private const val FIELD_ATTACHED_DOCS = "attachedDocs"
        private const val FIELD_ATTACHED_AUDS = "attachedAuds"
        private const val FIELD_ATTACHED_VIDS = "attachedVids"
        private const val FIELD_COMMENTS = "comments"
    }

    /**
     * A JSONException raised while adding a list is not caught here and reaches the caller.
     */
    @Throws(JSONException::class)
    override fun getWriteString(): String? {
        // If the base conversion yields null, no lists are added and the method returns null.
        return toJsonObject()?.apply {
            // A null list skips its key, and putOpt also drops the key when the converted value is
            // null.
            attachedLinks?.let { putOpt(FIELD_ATTACHED_LINKS, attachedLinks.toJson()) }
            attachedPics?.let { putOpt(FIELD_ATTACHED_PICS, it.toJson()) }
            attachedDocs?.let { putOpt(FIELD_ATTACHED_DOCS, attachedDocs.toJson()) }
            attachedAuds?.let { putOpt(FIELD_ATTACHED_AUDS, attachedAuds.toJson()) }
            attachedVids?.let { putOpt(FIELD_ATTACHED_VIDS, attachedVids.toJson()) }
            comments?.let { putOpt(FIELD_COMMENTS, comments.toJson()) }
        }?.toString()
    }

    @Keep
    data class Comment(
        val author: String?,
        val address: String?,
        val content: String?,
        val time: String?
    )
}
