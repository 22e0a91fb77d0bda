/*
 * Carries bank card details parsed for a person and, when bankName and id are both non-blank after
 * trimming, maps them into a PersonalInfo for the shared write path.
 */
package com.oplus.gleanerservice.prisavan.framework.entity.personal

import androidx.annotation.Keep

import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo

@Keep
data class BankCardPersonal(
    val bankName: String = "",
    val id: String = "",
    val name: String = "",
    val paymentMode: String = ""
) : BasePersonalInfo() {
    override fun isValid(): Boolean = bankName.trim().isNotEmpty() && id.trim().isNotEmpty()

    override fun toPersonalInfo(): PersonalInfo {
        // Fills only the base info, from the holder name, and a bankCardInfo list with one card;
        // every other positional slot is null.
        return PersonalInfo(
            baseInfo = PersonalInfo.BaseInfo(
                name,
                ""
            ),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            bankCardInfo = arrayListOf(
                PersonalInfo.BankCardInfo(
                    bankCardId = id,
                    bankCardName = bankName,
                    bankCardUserName = name
                )
            ),
            null
        )
    }
}
