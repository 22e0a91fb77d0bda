package com.oplus.gleanerservice.prisavan.framework.entity.personal

import androidx.annotation.Keep
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo

/**
 * An invoice title: its name and taxpayer number fill the tax info.
 */
@Keep
data class TaxInfoPersonal(
    val name: String = "",
    val id: String = ""
) : BasePersonalInfo() {
    override fun isValid(): Boolean = name.trim().isNotEmpty() && id.trim().isNotEmpty()

    override fun toPersonalInfo(): PersonalInfo = PersonalInfo(
        null, null, null, null, null, null, null, null, null,
        taxInfo = arrayListOf(PersonalInfo.TaxInfo(name, id))
    )
}
