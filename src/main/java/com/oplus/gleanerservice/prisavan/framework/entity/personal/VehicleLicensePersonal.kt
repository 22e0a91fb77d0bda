package com.oplus.gleanerservice.prisavan.framework.entity.personal

import androidx.annotation.Keep
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo

/**
 * A vehicle licence: plate, engine and chassis numbers fill the car licence info.
 */
@Keep
data class VehicleLicensePersonal(
    val owner: String = "",
    val plateNumber: String = "",
    val engineNumber: String = "",
    val vin: String = ""
) : BasePersonalInfo() {
    override fun isValid(): Boolean = plateNumber.trim().isNotEmpty()

    override fun toPersonalInfo(): PersonalInfo = PersonalInfo(
        PersonalInfo.BaseInfo(owner, ""), null, null, null, null,
        carLicenceInfo = arrayListOf(PersonalInfo.CarLicenceInfo(plateNumber, engineNumber, vin)),
        null, null, null, null
    )
}
