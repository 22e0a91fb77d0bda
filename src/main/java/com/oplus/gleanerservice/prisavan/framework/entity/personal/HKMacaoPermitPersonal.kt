package com.oplus.gleanerservice.prisavan.framework.entity.personal

import androidx.annotation.Keep
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo

/**
 * A Hong Kong and Macao travel permit: it fills the hk/macau passport info.
 */
@Keep
data class HKMacaoPermitPersonal(
    val name: String = "",
    val id: String = "",
    val validityPeriod: String = "",
    val issuePlace: String = ""
) : BasePersonalInfo() {
    override fun isValid(): Boolean = name.trim().isNotEmpty() && id.trim().isNotEmpty()

    override fun toPersonalInfo(): PersonalInfo = PersonalInfo(
        PersonalInfo.BaseInfo(name, ""), null, null, null, null, null, null,
        hkMacauPassportInfo = PersonalInfo.HkMacauPassportInfo(id, validityPeriod, issuePlace),
        null, null
    )
}
