/*
 * Other holds a generic item: a deeplink, lists of attached links, docs, audio and video, and
 * extra data, and it turns itself into a JSON string for storage. getWriteString starts from the
 * object's JSON form, puts each non-null attachment list back in under its own key, and returns
 * the text, or null if no JSON object could be built.
 */
package com.oplus.gleanerservice.prisavan.framework.schema

import androidx.annotation.Keep
import app.extension.JsonExclude
import app.extension.toJson
import app.extension.toJsonObject

@Keep
data class Other(
    val deeplink: String? = null,

    @JsonExclude
    val attachedLinks: List<String>? = null,

    @JsonExclude
    val attachedDocs: List<String>? = null,

    @JsonExclude
    val attachedAuds: List<String>? = null,

    @JsonExclude
    val attachedVids: List<String>? = null,

    val extraData: String? = null
) : Thing() {

    companion object {
        private const val FIELD_ATTACHED_LINKS = "attachedLinks"
        private const val FIELD_ATTACHED_PICS = "attachedPics"
        private const val FIELD_ATTACHED_DOCS = "attachedDocs"
        private const val FIELD_ATTACHED_AUDS = "attachedAuds"
        private const val FIELD_ATTACHED_VIDS = "attachedVids"
    }

    override fun getWriteString(): String? = toJsonObject()?.run {
        // A null list is skipped, so its key is left out rather than written as null.
        attachedLinks?.let { putOpt(FIELD_ATTACHED_LINKS, it.toJson()) }
        attachedPics?.run { putOpt(FIELD_ATTACHED_PICS, this.toJson()) }
        attachedDocs?.let { putOpt(FIELD_ATTACHED_DOCS, it.toJson()) }
        attachedAuds?.let { putOpt(FIELD_ATTACHED_AUDS, it.toJson()) }
        attachedVids?.let { putOpt(FIELD_ATTACHED_VIDS, it.toJson()) }

        toString()
    }

}
