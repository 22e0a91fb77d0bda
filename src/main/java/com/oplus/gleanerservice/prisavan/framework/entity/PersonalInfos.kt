/*
 * Sends several PersonalInfo records in one provider call, reusing PersonalInfo's URI, method
 * name, Bundle keys and failure code. isValid checks every element, and write otherwise follows
 * PersonalInfo.write.
 */
package com.oplus.gleanerservice.prisavan.framework.entity

import android.net.Uri
import android.os.Bundle
import androidx.annotation.Keep
import app.extension.toJson
import app.prisavan.tracking.DSTrack
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil

@Keep
data class PersonalInfos(
    val personalInfoList: List<PersonalInfo>
) : IEntity {

    companion object {
        private const val TAG = "PersonalInfos"
    }

    override fun isValid(): Boolean {
        // One invalid element rejects the whole batch, so [valid, invalid] returns false.
        personalInfoList.forEach { if (!it.isValid()) return false }
        // An empty list gets through the loop but fails here, so an empty batch is never valid.
        return personalInfoList.isNotEmpty()
    }

    // Hands all infos to the autofill provider at once; returns its save status, or CODE_WRITE_FAIL.
    override fun write(): Int {
        LogUtil.d(TAG, "write personal infos")
        val uri = Uri.parse(PersonalInfo.WRITE_URI)
        // The list already serializes as a JSON array, so no bracket wrapping is needed as it is
        // in PersonalInfo.write.
        val methodArgs = personalInfoList.toJson()
        val extras = Bundle().apply {
            putString(PersonalInfo.KEY_INFO_SRC, DSTrack.getInfoSrc())
        }
        val result = runCatching {
            val bundle = BaseApplication.getCurrentContext()?.contentResolver?.call(
                uri, PersonalInfo.WRITE_METHOD, methodArgs, extras
            ) ?: return@runCatching PersonalInfo.CODE_WRITE_FAIL
            bundle.getString(PersonalInfo.CARD_TYPE)?.let {
                DSTrack.ServiceCardExposure().setCardType(it).track()
            }
            bundle.getInt(PersonalInfo.WRITE_RESULT)
        }

        result.onFailure {
            LogUtil.e(TAG, "write personal infos fail, ${it.message}")
        }

        return result.getOrNull() ?: PersonalInfo.CODE_WRITE_FAIL
    }
}
