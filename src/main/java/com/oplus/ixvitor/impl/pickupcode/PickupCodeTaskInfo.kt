/*
 * Carries one pickup-code task between processes as a Parcelable TaskInfo, holding the target app,
 * page, the rules for extracting codes, and the codes already extracted. The Parcel constructor
 * and writeToParcel must handle the same fields in the same order, starting with the base fields
 * through readFields and writeFields. equals and hashCode agree on the same six subclass fields.
 * describe builds the log text, and toString wraps it with the class name.
 */
package com.oplus.ixvitor.impl.pickupcode

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ixvitor.task.TaskInfo
import app.observe.config.PickupCodeOderQuery
import app.extension.toJson

/**
 * 取件信息
 */
class PickupCodeTaskInfo(
    var appId: String? = null,
    var targetUrl: String? = null,
    var label: String? = null,
    var isOrderDetailPage: Boolean = false,
    var pickupCodeRules: List<PickupCodeOderQuery>? = null, //取件码的获取规则
    var pickupCodeLists: ArrayList<String>? = null //已经提取的取件码
) : TaskInfo(), Parcelable {
    /**
     * Reads happen in exactly the order writeToParcel writes, base fields first. Reordering either
     * side shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        readFields(parcel)
        appId = parcel.readString()
        targetUrl = parcel.readString()
        label = parcel.readString()
        isOrderDetailPage = parcel.readBoolean()
        // The rules were written as a Serializable ArrayList, so they are read back with that
        // class. A null value, or any value that is not an ArrayList, becomes null through the
        // safe cast.
        pickupCodeRules = parcel.readSerializable(PickupCodeOderQuery::class.java.classLoader,
            ArrayList::class.java) as? ArrayList<PickupCodeOderQuery>
        // createStringArrayList returns null when writeStringList was given null, so a missing
        // code list stays null.
        pickupCodeLists = parcel.createStringArrayList()
    }

    override fun describeContents(): Int = 0

    /**
     * Only the subclass fields are compared, so two tasks whose base TaskInfo fields differ can
     * still be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PickupCodeTaskInfo) return false
        if (appId != other.appId) return false
        if (targetUrl != other.targetUrl) return false
        if (label != other.label) return false
        if (isOrderDetailPage != other.isOrderDetailPage) return false
        if (pickupCodeRules != other.pickupCodeRules) return false
        if (pickupCodeLists != other.pickupCodeLists) return false
        return true
    }

    /**
     * Uses the same six fields as equals, so equal objects hash alike. A null field contributes 0.
     */
    override fun hashCode(): Int {
        var result = appId?.hashCode() ?: 0
        result = 31 * result + (targetUrl?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (isOrderDetailPage.hashCode())
        result = 31 * result + (pickupCodeRules?.hashCode() ?: 0)
        result = 31 * result + (pickupCodeLists?.hashCode() ?: 0)
        return result
    }

    /**
     * The rules are rendered through toJson. A null rules or code list prints as "null".
     */
    override fun describe(): String {
        return "appId=$appId, " +
            "targetUrl=$targetUrl, " +
            "label=$label, " +
            "isOrderDetailPage=$isOrderDetailPage," +
            "pickupCodeRules=${pickupCodeRules?.let { it.toJson() }}," +
            "pickupCodeLists=${pickupCodeLists?.toString()}," +
            super.describe()
    }

    override fun toString(): String = "${javaClass.simpleName}(${describe()})"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        writeFields(dest, flags)
        dest.writeString(appId)
        dest.writeString(targetUrl)
        dest.writeString(label)
        dest.writeBoolean(isOrderDetailPage)
        // The rules are copied into an ArrayList so that a concrete Serializable list is written,
        // which matches the ArrayList cast on read. A null list is written as null.
        dest.writeSerializable(pickupCodeRules?.let { ArrayList(it) })
        dest.writeStringList(pickupCodeLists)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PickupCodeTaskInfo> = PickupCodeTaskInfoCreator()
    }

    class PickupCodeTaskInfoCreator : Parcelable.Creator<PickupCodeTaskInfo> {
        override fun createFromParcel(source: android.os.Parcel): PickupCodeTaskInfo {
            return PickupCodeTaskInfo(source)
        }

        override fun newArray(size: Int): Array<PickupCodeTaskInfo?> {
            return arrayOfNulls(size)
        }
    }
}
