/*
 * Holds one schedule item and writes it either into the system calendar or into the task provider
 * behind AUTHORITY, with type choosing the destination. write is the entry point. For type 1 it
 * batches a task insert together with a reminder linked to that task. Otherwise it reads the first
 * calendar's ID and account, inserts an event as a sync adapter, then adds an alert reminder.
 * Either path stores the new row ID in eventId and returns CODE_SUCCESS or CODE_FAIL, and any
 * exception is mapped to CODE_FAIL.
 */
package com.oplus.gleanerservice.prisavan.framework.entity

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract
import androidx.annotation.Keep
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import java.util.TimeZone

/**
 * In write, type 1 goes to the task provider and any other value goes to the calendar event table.
 */
@Keep
data class CalendarSchedule(
    val startTime: Long,
    val endTime: Long,
    val title: String,
    val showTitle: String,
    val showFirstSubTitle: String,
    val showSecondSubTitle: String,
    val description: String,
    val address: String? = "",
    var isAdd: Int = 0,
    // 0: schedule-CalendarProvider, 1: todo-TaskProvider
    var type: Int = 0,
) : IEntity {
    /**
     * Row ID assigned by the provider after a successful write; it stays null until then, or if
     * the event URI has no last path segment.
     */
    var eventId: Long? = null
    var scheduleId: String = ""

    /**
     * Adds one alert reminder to the event just inserted and is called by write only after the
     * event insert returns a URI; its own failure is only logged, so write still reports success.
     */
    private fun addDefaultReminder(eventId: Long?, accountName: String, accountType: String) {
        // A null ID comes from an event URI without a last path segment, and nothing is inserted
        // then.
        if (eventId == null) {
            LogUtil.logErrorDetail(TAG, "Cannot add reminder - eventId is null")
            return
        }

        // Uses the same sync-adapter query parameters as the event insert, so the reminder is
        // written on behalf of the same account.
        val remindersUri = CalendarContract.Reminders.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
            .build()

        val reminderValues = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            // The lead time is 15 only if the event starts more than 900000 ms from now; a start
            // in 20 minutes gives 15, while a start in 10 minutes or in the past gives 0, an alert
            // at start time.
            put(CalendarContract.Reminders.MINUTES, if (startTime - System.currentTimeMillis() > DEFAULT_REMINDER_TIME * MILLISECONDS_PER_MINUTE) DEFAULT_REMINDER_TIME else 0)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }

        val reminderUri = BaseApplication.getCurrentContext()!!.contentResolver.insert(remindersUri, reminderValues)
        if (reminderUri != null) {
            LogUtil.logDebug(TAG, "addDefaultReminder, eventId: $eventId")
        } else {
            LogUtil.logErrorDetail(TAG, "addDefaultReminder failed, eventId: $eventId")
        }
    }

    /**
     * Returns the ID, account name and account type of the first row of an unfiltered, unsorted
     * Calendars query; a null cursor yields 0 and empty strings.
     */
    private fun initCalendarInfo() : Triple<Long, String, String>{
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE
        )
        val calendarCursor = BaseApplication.getCurrentContext()!!.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI, projection,null,null,null)

        // The finally block closes the cursor both on return and when a column read throws, and
        // that exception then reaches write's runCatching.
        try {
            calendarCursor?.moveToFirst()
            val calendarId = calendarCursor?.getLong(calendarCursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID))?:0L
            val accountName = calendarCursor?.getString(calendarCursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME))?:""
            val accountType = calendarCursor?.getString(calendarCursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE))?:""
            return Triple(calendarId, accountName, accountType)
        } finally {
            calendarCursor?.close()
        }
    }

    /**
     * Writes the item as a task through one applyBatch call, where operation 0 inserts the task
     * and operation 1 inserts its reminder; returns 1, the same value as CODE_SUCCESS, once the
     * task URI is found.
     */
    private fun insertTodoCalendar(): Int {
        val contentUri = Uri.parse("content://$AUTHORITY/tasks")
        val remindersUri = Uri.parse("content://$AUTHORITY/reminders")

        val operations = ArrayList<ContentProviderOperation>()

        LogUtil.logDebug(TAG, "startTime: $startTime")
        val values = ContentValues().apply {
            put("content", showFirstSubTitle) // 任务名称
            // A startTime of 0 leaves dtstart out of the row instead of writing 0.
            if (startTime != 0L) {
                put("dtstart", startTime)
            }
            put("timezone", TimeZone.getDefault().id)
            put("force_reminder", 1) // 强制提醒
        }

        ContentProviderOperation.newInsert(contentUri).apply {
            withValues(values)
        }.build().also {
            operations.add(it)
        }

        val reminderValues = ContentValues().apply {
            put("minutes", 0) // Reminders for minutes for existed Tasks
            put("method", CalendarContract.Reminders.METHOD_ALERT)
        }

        ContentProviderOperation.newInsert(remindersUri).apply {
            withValues(reminderValues)
            // Fills task_id from the ID returned by result 0, so the task insert must stay first
            // in the list.
            withValueBackReference(TODO_TASK_ID, 0)
        }.build().also {
            operations.add(it)
        }

        val results = BaseApplication.getCurrentContext()!!.contentResolver.applyBatch(AUTHORITY, operations)

        // Parse all result.Uri and return as a result
        for (result in results) {
            LogUtil.logDebug(TAG, "insertTodoCalendar: uri: ${result.uri}" + "}")
            val (uri, id) = splitUri(result.uri.toString()) // 调用工具方法（原生待办返回格式为content://url/tasks/id，取/符号右侧的id）
            if (uri == contentUri.toString()) {
                eventId = id.toLong()
                LogUtil.logDebug(TAG, "Todo inserted with ID: ${id}")
                return 1
            }
        }
        return CODE_FAIL
    }

    /**
     * 工具方法，输入字符串，返回前后字符串组成的 Pair 对象。
     * @param input 输入的字符串
     * @return 一个包含前缀与后缀的 Pair
     */
    private fun splitUri(input: String): Pair<String, String> {
        val lastSlashIndex = input.lastIndexOf('/')
        return if (lastSlashIndex == -1) {
            // 如果没有找到/, 视为没有前缀，整个字符串作为后缀
            Pair("", input)
        } else {
            // 分割字符串
            val prefix = input.substring(0, lastSlashIndex)
            val suffix = input.substring(lastSlashIndex + 1)
            Pair(prefix, suffix)
        }
    }

    /**
     * Only the title is checked; times and the other fields are not validated.
     */
    override fun isValid(): Boolean {
        return title.isNotEmpty()
    }

    /**
     * runCatching turns any throwable, including a null current context hitting !!, into a logged
     * CODE_FAIL.
     */
    override fun write(): Int {
        return runCatching {
            if (type == 1) {
                insertTodoCalendar()
            } else {
                val (calendarId, accountName, accountType) = initCalendarInfo()
                LogUtil.logDebug(TAG, "calendarId: $calendarId,accountName:$accountName,accountType:$accountType")
                if (calendarId < 0) {
                    LogUtil.logDebug(TAG, "fail: calendarId<0")
                    return@runCatching CODE_FAIL
                }

                // Inserting as a sync adapter needs the account name and type as query parameters,
                // and both are taken from the same calendar row as calendarId.
                val insertEventUri = CalendarContract.Events.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                    .build()

                val eventValues = ContentValues().apply {
                    put(CalendarContract.Events.DTSTART, startTime)
                    put(CalendarContract.Events.DTEND, endTime)
                    put(CalendarContract.Events.TITLE, title)
                    put(CalendarContract.Events.DESCRIPTION, description)
                    put(CalendarContract.Events.EVENT_LOCATION, address)
                    put(CalendarContract.Events.CALENDAR_ID, calendarId)
                    // The event uses the device's current default time zone, and startTime and
                    // endTime are written unchanged as epoch milliseconds.
                    put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                    put(CalendarContract.Events.MUTATORS, "com.oplus.aimemory")
                }

                val uri = BaseApplication.getCurrentContext()!!.contentResolver.insert(insertEventUri, eventValues)
                if (uri != null) {
                    // The provider returns a URI that ends in the new row ID, which becomes
                    // eventId and links the reminder.
                    eventId = uri.lastPathSegment?.toLong()
                    LogUtil.logDebug(TAG, "Event inserted with ID: $eventId")
                    addDefaultReminder(eventId, accountName, accountType)
                } else {
                    LogUtil.logErrorDetail(TAG, "Failed to insert event.")
                    return@runCatching CODE_FAIL
                }
                return@runCatching CODE_SUCCESS
            }
        }.getOrElse {
            LogUtil.logErrorThrowable(TAG, "Failed to insert event. " + it.message, it)
            CODE_FAIL
        }
    }

    companion object {
        /**
         * insertTodoCalendar returns the literal 1, which matches this value.
         */
        const val CODE_SUCCESS = 1

        const val CODE_FAIL = -200

        /**
         * Authority of the task provider, used for both the tasks and reminders URIs and for
         * applyBatch.
         */
        const val AUTHORITY = "com.oplus.task"

        private const val TAG = "Schedule"
        /**
         * Column in the reminder row that the back-reference fills with the inserted task's ID.
         */
        private const val TODO_TASK_ID = "task_id"
        private const val MILLISECONDS_PER_MINUTE = 60 * 1000L

        /**
         * Also the threshold in addDefaultReminder, where events starting within this many minutes
         * get a 0-minute reminder.
         */
        const val DEFAULT_REMINDER_TIME = 15// The default reminder time in minutes
    }
}
