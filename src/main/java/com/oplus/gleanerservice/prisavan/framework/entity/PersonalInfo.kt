/*
 * Describes one person's identity, contact, licence, passport, bank card and tax records, and
 * pushes them to a content provider in a single ContentResolver.call. isValid only checks that at
 * least one section is present. write serializes the object, adds the info source to the extras,
 * and turns the returned Bundle into an integer status. A missing context, a null reply or a
 * thrown exception all end as CODE_WRITE_FAIL.
 */
package com.oplus.gleanerservice.prisavan.framework.entity

import android.net.Uri
import android.os.Bundle
import androidx.annotation.Keep
import app.extension.toJson
import app.prisavan.tracking.DSTrack
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.google.gson.annotations.SerializedName

/**
 * Phone, email and address entries are typed List<Any>, so this class does not fix the shape of
 * their elements.
 */
@Keep
data class PersonalInfo(
    @SerializedName("base_info") val baseInfo: BaseInfo?,
    @SerializedName("phone_info") val phoneInfo: List<Any>?,
    @SerializedName("email_info") val emailInfo: List<Any>?,
    @SerializedName("address_info") val addressInfo: List<Any>?,
    @SerializedName("driver_licence_info") val driverLicenceInfo: DriverLicenceInfo?,
    @SerializedName("car_licence_info") val carLicenceInfo: List<CarLicenceInfo>?,
    @SerializedName("passport_info") val passportInfo: PassportInfo?,
    @SerializedName("hk_macau_passport_info") val hkMacauPassportInfo: HkMacauPassportInfo?,
    @SerializedName("bank_card_info") val bankCardInfo: List<BankCardInfo>?,
    @SerializedName("tax_info") val taxInfo: List<TaxInfo>?,
) : IEntity {

    /**
     * These constants are the provider contract, and PersonalInfos reads its URI, method name,
     * Bundle keys and failure code from here, so a change here affects both write paths.
     */
    companion object {
        private const val TAG = "PersonalInfo"
        const val CODE_WRITE_FAIL = -200
        const val WRITE_URI = "content://com.oplus.codebook.autofill.access/call"
        const val WRITE_METHOD = "MemoryMasterSave"
        const val WRITE_RESULT = "save_status"
        const val KEY_INFO_SRC = "info_src"
        const val CARD_TYPE = "card_type"
    }

    /**
     * Returns true as soon as any one section is non-null, and an empty list still counts, so a
     * record whose only content is an empty phone list passes.
     */
    override fun isValid(): Boolean {
        return baseInfo != null || phoneInfo != null || emailInfo != null || addressInfo != null
                || driverLicenceInfo != null || carLicenceInfo != null
                || passportInfo != null || hkMacauPassportInfo != null || bankCardInfo != null
                || taxInfo != null
    }

    // Hands this info to the autofill provider; returns its save status, or CODE_WRITE_FAIL.
    override fun write(): Int {
        LogUtil.d(TAG, "write personal info")
        val uri = Uri.parse(WRITE_URI)
        // The single object is wrapped in a JSON array, so {...} is sent as [{...}], the same list
        // shape that PersonalInfos sends.
        val methodArgs = "[${toJson()}]"
        val extras = Bundle().apply {
            putString(KEY_INFO_SRC, DSTrack.getInfoSrc())
        }
        val result = runCatching {
            // With no current context or a null reply, the lambda returns CODE_WRITE_FAIL as a
            // successful result, so onFailure logs nothing for this case.
            val bundle = BaseApplication.getCurrentContext()?.contentResolver?.call(
                uri, WRITE_METHOD, methodArgs, extras
            ) ?: return@runCatching CODE_WRITE_FAIL
            // The exposure event is tracked only when the reply carries a card type.
            bundle.getString(CARD_TYPE)?.let {
                DSTrack.ServiceCardExposure().setCardType(it).track()
            }
            // Bundle.getInt gives 0 when the status key is absent, so such a reply reads as status
            // 0, not CODE_WRITE_FAIL.
            bundle.getInt(WRITE_RESULT)
        }

        result.onFailure {
            LogUtil.e(TAG, "write personal info fail, ${it.message}")
        }

        // When an exception was captured, getOrNull returns null, which maps to CODE_WRITE_FAIL.
        return result.getOrNull() ?: CODE_WRITE_FAIL
    }

    /**
     * Gson takes the JSON keys from the SerializedName values, not from the Kotlin property names.
     */
    data class BaseInfo(
        @SerializedName("name") val name: String,
        @SerializedName("id_card_num") val idCardNum: String
    )

    data class DriverLicenceInfo(
        @SerializedName("driver_licence_num") val driverLicenceNum: String,
        @SerializedName("driver_licence_file_num") val driverLicenceFileNum: String
    )

    data class PassportInfo(
        @SerializedName("passport_num") val passportNum: String,
        @SerializedName("passport_validity") val passportValidity: String,
        @SerializedName("passport_issue_at") val passportIssueAt: String
    )

    data class HkMacauPassportInfo(
        @SerializedName("hk_macau_passport_num") val hkMacauPassportNum: String,
        @SerializedName("hk_macau_passport_validity") val hkMacauPassportValidity: String,
        @SerializedName("hk_macau_passport_issue_at") val hkMacauPassportIssueAt: String
    )

    data class CarLicenceInfo(
        @SerializedName("car_licence_plate_num") val carLicencePlateNum: String,
        @SerializedName("car_engine_num") val carEngineNum: String,
        @SerializedName("car_licence_hassis_num") val carLicenceHassisNum: String
    )

    data class BankCardInfo(
        @SerializedName("bank_card_id") val bankCardId: String,
        @SerializedName("bank_card_name") val bankCardName: String,
        @SerializedName("bank_card_user_name") val bankCardUserName: String,
    )

    data class TaxInfo(
        @SerializedName("tax_name") val taxName: String,
        @SerializedName("tax_id") val taxId: String
    )
}
