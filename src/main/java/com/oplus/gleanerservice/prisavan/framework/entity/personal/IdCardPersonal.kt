package com.oplus.gleanerservice.prisavan.framework.entity.personal

import androidx.annotation.Keep
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo

/**
 * An identity card: its name and number fill the base info.
 */
@Keep
data class IdCardPersonal(
    val name: String = "",
    val id: String = ""
) : BasePersonalInfo() {
    override fun isValid(): Boolean = name.trim().isNotEmpty() && id.trim().isNotEmpty()

    override fun toPersonalInfo(): PersonalInfo = PersonalInfo(
        PersonalInfo.BaseInfo(name, id), null, null, null, null, null, null, null, null, null
    )
}
