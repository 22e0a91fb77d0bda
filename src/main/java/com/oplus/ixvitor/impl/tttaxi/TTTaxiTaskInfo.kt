/*
 * Carries one ride-hailing observation task between processes as a Parcelable TaskInfo. It holds
 * the target URL, WebView switches, per-app URL rules, a refresh interval that defaults to 5000, a
 * job number and a first-start delay. writeToParcel and the Parcel constructor use one fixed field
 * order, with urlRules last in both. equals and hashCode cover the same eight subclass fields.
 * describe feeds toString.
 */
package com.oplus.ixvitor.impl.tttaxi

import android.os.Parcel
import android.os.Parcelable
import com.oplus.ixvitor.task.TaskInfo
import app.observe.config.TaxiUrlRule

/**
 * 网约车TaskInfo
 */
class TTTaxiTaskInfo(
    var targetUrl: String? = null,
    var useWebView: Boolean = false,
    var useWebViewEnabled: Boolean = true,
    var urlRules: List<TaxiUrlRule>? = null, //app的关联url规则
    var appId: String? = null,
    var ttRefreshTime: Long = 5000,
    var jobNum: String? = null,
    var firstStartDelayTime: Long = 0, // 首次启动延时
) : TaskInfo(), Parcelable {
    /**
     * readFields runs first, and the reads follow writeToParcel in order.
     */
    constructor(parcel: Parcel) : this() {
        readFields(parcel)
        targetUrl = parcel.readString()
        useWebView = parcel.readBoolean()
        useWebViewEnabled = parcel.readBoolean()
        appId = parcel.readString()
        ttRefreshTime = parcel.readLong()
        jobNum = parcel.readString()
        firstStartDelayTime = parcel.readLong()
        // urlRules is read last because writeToParcel writes it last, even though it is declared
        // fourth. A null value or a non-ArrayList value becomes null through the safe cast.
        @Suppress("UNCHECKED_CAST")
        urlRules = parcel.readSerializable(TaxiUrlRule::class.java.classLoader, ArrayList::class.java) as? ArrayList<TaxiUrlRule>
    }

    override fun describeContents(): Int = 0

    /**
     * All eight subclass fields are compared. The base TaskInfo fields are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TTTaxiTaskInfo) return false
        if (targetUrl != other.targetUrl) return false
        if (useWebView != other.useWebView) return false
        if (useWebViewEnabled != other.useWebViewEnabled) return false
        if (urlRules != other.urlRules) return false
        if (appId != other.appId) return false
        if (ttRefreshTime != other.ttRefreshTime) return false
        if (jobNum != other.jobNum) return false
        if (firstStartDelayTime != other.firstStartDelayTime) return false
        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable receiver returns 0 for null, so a null targetUrl, appId
        // or jobNum does not throw.
        var result = targetUrl.hashCode()
        result = 31 * result + useWebView.hashCode()
        result = 31 * result + useWebViewEnabled.hashCode()
        result = 31 * result + (urlRules?.hashCode() ?: 0)
        result = 31 * result + appId.hashCode()
        result = 31 * result + ttRefreshTime.hashCode()
        result = 31 * result + jobNum.hashCode()
        result = 31 * result + firstStartDelayTime.hashCode()
        return result
    }

    /**
     * urlRules is left out of the description, unlike every other field.
     */
    override fun describe(): String {
        return "targetUrl=$targetUrl, " +
            "useWebView=$useWebView, " +
            "useWebViewEnabled=$useWebViewEnabled, " +
            "appId=$appId, " +
            "ttRefreshTime=$ttRefreshTime, " +
            "jobNum=$jobNum, " +
            "firstStartDelayTime=$firstStartDelayTime, " +
            super.describe()
    }

    override fun toString(): String {
        return "${javaClass.simpleName}(${describe()})"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        writeFields(dest, flags)
        dest.writeString(targetUrl)
        dest.writeBoolean(useWebView)
        dest.writeBoolean(useWebViewEnabled)
        dest.writeString(appId)
        dest.writeLong(ttRefreshTime)
        dest.writeString(jobNum)
        dest.writeLong(firstStartDelayTime)
        // The rules are copied into an ArrayList so that the constructor's ArrayList cast matches.
        // A null list is written as null.
        dest.writeSerializable(urlRules?.let { ArrayList(it) })
    }

    companion object {
        @JvmField
        val CREATOR = TTTaxiTaskInfoCreator()
    }

    class TTTaxiTaskInfoCreator : Parcelable.Creator<TTTaxiTaskInfo> {
        override fun createFromParcel(source: Parcel): TTTaxiTaskInfo = TTTaxiTaskInfo(source)

        override fun newArray(size: Int): Array<TTTaxiTaskInfo?> = arrayOfNulls(size)
    }
}
