package com.oplus.gleanerservice.prisavan.framework.entity.personal

import androidx.annotation.Keep
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo

/**
 * A passport: its number, validity and place of issue fill the passport info.
 */
@Keep
data class PassportPersonal(
    val name: String = "",
    val id: String = "",
    val validityPeriod: String = "",
    val issuePlace: String = ""
) : BasePersonalInfo() {
    override fun isValid(): Boolean = name.trim().isNotEmpty() && id.trim().isNotEmpty()

    override fun toPersonalInfo(): PersonalInfo = PersonalInfo(
        PersonalInfo.BaseInfo(name, ""), null, null, null, null, null,
        passportInfo = PersonalInfo.PassportInfo(id, validityPeriod, issuePlace),
        null, null, null
    )
}
