package prisavan.entity

import app.extension.jsonToBean
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import com.oplus.gleanerservice.prisavan.framework.entity.Todo
import com.oplus.gleanerservice.prisavan.framework.entity.personal.BankCardPersonal
import com.oplus.gleanerservice.prisavan.framework.entity.personal.DriverLicensePersonal
import com.oplus.gleanerservice.prisavan.framework.entity.personal.HKMacaoPermitPersonal
import com.oplus.gleanerservice.prisavan.framework.entity.personal.IdCardPersonal
import com.oplus.gleanerservice.prisavan.framework.entity.personal.PassportPersonal
import com.oplus.gleanerservice.prisavan.framework.entity.personal.TaxInfoPersonal
import com.oplus.gleanerservice.prisavan.framework.entity.personal.VehicleLicensePersonal
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.CarRentalSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.EntranceTicketSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.FlightSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.HotelSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.ItinerarySchedule
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.MeetingSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.OtherSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.ShowSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.TrainSchedule

/**
 * Maps a type key to its entity class. Keys match exactly and are case-sensitive, so "Flight"
 * falls through to null.
 */
object EntityFactory {
    /**
     * Lets Java callers write EntityFactory.createEntity(...) without INSTANCE.
     */
    @JvmStatic
    fun createEntity(type: String, jsonObject: String): IEntity? {
        when (type) {
            "flight" -> return jsonObject.jsonToBean(FlightSchedule::class.java)
            "train" -> return jsonObject.jsonToBean(TrainSchedule::class.java)
            "hotel" -> return jsonObject.jsonToBean(HotelSchedule::class.java)
            "meeting" -> return jsonObject.jsonToBean(MeetingSchedule::class.java)
            "entranceTicket" -> return jsonObject.jsonToBean(EntranceTicketSchedule::class.java)
            "show" -> return jsonObject.jsonToBean(ShowSchedule::class.java)
            "carRental" -> return jsonObject.jsonToBean(CarRentalSchedule::class.java)
            "itinerary" -> return jsonObject.jsonToBean(ItinerarySchedule::class.java)
            "otherSchedule" -> return jsonObject.jsonToBean(OtherSchedule::class.java)
            "todo" -> return jsonObject.jsonToBean(Todo::class.java)

            "idCard" -> return jsonObject.jsonToBean(IdCardPersonal::class.java)
            "driverLicense" -> return jsonObject.jsonToBean(DriverLicensePersonal::class.java)
            "vehicleLicense" -> return jsonObject.jsonToBean(VehicleLicensePersonal::class.java)
            "passport" -> return jsonObject.jsonToBean(PassportPersonal::class.java)
            "hkMacaoPermit" -> return jsonObject.jsonToBean(HKMacaoPermitPersonal::class.java)
            "bankCard" -> return jsonObject.jsonToBean(BankCardPersonal::class.java)
            "taxInfo" -> return jsonObject.jsonToBean(TaxInfoPersonal::class.java)
            else -> {}
        }
        // Reached only when no branch matched, because every branch returns.
        LogUtil.logErrorDetail("EntityFactory", "unknown type: $type")
        return null
    }
}
