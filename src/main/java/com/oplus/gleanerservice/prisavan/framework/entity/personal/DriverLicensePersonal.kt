/*
 * Carries driving licence fields parsed for a person, counts as valid only when name and id are
 * non-blank after trimming, and converts to a PersonalInfo that BasePersonalInfo.write() then
 * writes.
 */
package com.oplus.gleanerservice.prisavan.framework.entity.personal

import androidx.annotation.Keep

import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo

@Keep
data class DriverLicensePersonal(
    val name: String = "",
    val id: String = "",
    val sex: String = "",
    val nationality: String = "",
    val address: String = "",
    val birthDate: String = "",
    val issueDate: String = "",
    val validityPeriod: String = ""
) : BasePersonalInfo() {
    override fun isValid(): Boolean = name.trim().isNotEmpty() && id.trim().isNotEmpty()

    override fun toPersonalInfo(): PersonalInfo {
        // The name goes into the base info and the licence id into driverLicenceInfo, each with an
        // empty second field, and all other slots are null.
        return PersonalInfo(
            baseInfo = PersonalInfo.BaseInfo(
                name,
                ""
            ),
            null,
            null,
            null,
            driverLicenceInfo = PersonalInfo.DriverLicenceInfo(
                id,
                ""
            ),
            null,
            null,
            null,
            null,
            null
        )
    }
}
