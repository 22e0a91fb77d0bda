/*
 * Holds the settings of one observe task and copies them to and from a Parcel, so a task can
 * travel in an Intent. The constructor values seed mutable properties. Concrete subclasses supply
 * the Parcelable creator and call writeFields and readFields, which must write and read the same
 * fields in the same order.
 */
package com.oplus.ixvitor.task

import android.content.ComponentName
import android.os.Messenger
import android.os.Parcel
import android.os.Parcelable

abstract class TaskInfo(
    targetTaskId: Int = -1,
    taskKey: String? = null,
    userId: Int = 0,
    targetComponent: ComponentName? = null,
    delayMode: Boolean = false,
    interval: Long = 0,
    messenger: Messenger? = null,
    executionDuration: Long = 1800000,
    excludeActivity: MutableList<String> = mutableListOf<String>()
) : Parcelable {
    var targetTaskId: Int = targetTaskId
    var taskKey: String? = taskKey
    var userId: Int = userId
    var targetComponent: ComponentName? = targetComponent
    /**
     * Only this class can reassign it, which readFields does when restoring from a parcel.
     */
    var delayMode: Boolean = delayMode
        private set
    var interval: Long = interval
    var messenger: Messenger? = messenger
    var executionDuration: Long = executionDuration
    var excludeActivity: MutableList<String> = excludeActivity
    /** Write common task-related properties into [dest] object */
    protected fun writeFields(dest: Parcel, flags: Int) {
        // readFields reads back in this order: int, string, int, parcelable, boolean, long,
        // parcelable, long, string list. A field added to one method must go at the same place in
        // the other.
        dest.writeInt(targetTaskId)
        dest.writeString(taskKey)
        dest.writeInt(userId)
        dest.writeParcelable(targetComponent, flags)
        dest.writeBoolean(delayMode)
        dest.writeLong(interval)
        dest.writeParcelable(messenger, flags)
        dest.writeLong(executionDuration)
        dest.writeStringList(excludeActivity)
    }

    /**
     * Fills this existing instance, so a subclass builds the object first and then calls this.
     */
    protected fun readFields(parcel: Parcel) {
        targetTaskId = parcel.readInt()
        taskKey = parcel.readString()
        userId = parcel.readInt()
        targetComponent = parcel.readParcelable<ComponentName?>(
            ComponentName::class.java.classLoader,
            ComponentName::class.java
        )
        delayMode = parcel.readBoolean()
        interval = parcel.readLong()
        messenger = parcel.readParcelable<Messenger?>(
            Messenger::class.java.classLoader,
            Messenger::class.java
        )
        executionDuration = parcel.readLong()
        // readStringList fills the existing list in place rather than assigning a new one, so
        // excludeActivity must be mutable here.
        parcel.readStringList(this.excludeActivity)
    }
    /**
     * Lists the common fields in a fixed order with no separator after the last one, so an
     * override can add a separator and append its own fields.
     */
    protected open fun describe(): String {
        val sb = StringBuilder()
        sb.append("taskKey='").append(taskKey).append("', ")
        sb.append("userId='").append(userId).append("', ")
        sb.append("targetComponent=").append(targetComponent).append(", ")
        sb.append("delayMode=").append(delayMode).append(", ")
        sb.append("targetTaskId=").append(targetTaskId).append(", ")
        sb.append("interval=").append(interval).append(", ")
        sb.append("messenger=").append(messenger).append(", ")
        sb.append("executionDuration=").append(executionDuration).append(", ")
        sb.append("excludeActivity=").append(excludeActivity)
        return sb.toString()
    }
}
