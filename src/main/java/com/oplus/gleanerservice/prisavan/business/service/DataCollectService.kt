/*
 * Runs as a foreground service that turns each start intent into a collect task. onStartCommand
 * reads the trigger type and rejects unknown or screenshot triggers. It also stops when the AI
 * memory app is missing or disabled, or when user setup is incomplete. Voice, magic key and other
 * triggers each go to their own task type through CollectServiceTaskManager. The active foreground
 * service types are kept as a bitmask and changed only through startForegroundService. Stopping is
 * deferred: scheduleStopSelf posts a delayed message, a new start command cancels it, and the
 * handler stops only if DataCollectManager is not collecting.
 */
package com.oplus.gleanerservice.prisavan.business.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.core.app.NotificationCompat
import collect.CollectServiceTaskManager
import com.coloros.commons.LogUtil
import com.coloros.commons.SettingsUtils
import com.coloros.commons.ixvitor.task.ObserveCommonConfigManager
import com.coloros.commons.utils.PackageUtils
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.wrapper.provider.Settings
import datacollect2.DataCollectManager
import app.voice.CommonCollectTask
import app.voice.MagicKeyClickTask
import app.voice.VoiceCollectTask
import app.prisavan.tracking.AppSwitchWatcher
import app.prisavan.tracking.FlashNoteSettings
import app.prisavan.tracking.KeyLogTrack

/**
 * 采集信息服务。
 *
 */
class DataCollectService : Service() {
    /**
     * addServiceType and removeServiceType hold this lock, so combining the bits with
     * foregroundType and storing the result happen as one step.
     */
    private val lock = Any()

    /**
     * stopSelf(int) stops the service only when its id matches the most recent start. Passing the
     * latest id means a start that arrived after the stop was scheduled keeps the service alive.
     */
    private var lastStartId: Int = 0
    /**
     * Holds the bitmask of foreground service types now in effect. It starts at 0 and changes only
     * after startForeground succeeds.
     */
    private var foregroundType: Int = 0

    private val handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Collecting is checked when the message fires, not when it was posted. If collection
            // is still running, nothing here posts the stop again.
            if (msg.what == MSG_WHAT_STOP_SELF) {
                if (!DataCollectManager.getInstance().isCollecting) {
                    LogUtil.logInfo(TAG, "handleMessage, stopSelf. lastId:$lastStartId")
                    stopSelf(lastStartId)
                } else {
                    LogUtil.logInfo(TAG, "handleMessage, isCollecting, not stopSelf.")
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.i(TAG, "onBind")
        return null
    }

    /**
     * The given flags are ORed into the current set. For example, a current value of 0b01 with
     * type 0b10 gives 0b11.
     */
    fun addServiceType(type: Int) {
        synchronized(lock) {
            startForegroundService(type or foregroundType)
        }
    }

    fun removeServiceType(type: Int) {
        synchronized(lock) {
            // The given flags are cleared from the current set. For example, a current value of
            // 0b11 with type 0b01 gives 0b10. Removing a flag that is not set gives the same
            // value, so the call ends early.
            startForegroundService(type.inv() and foregroundType)
        }
    }

    private fun startForegroundService(type: Int) {
        // An unchanged type skips rebuilding the channel and the notification.
        if (foregroundType == type) {
            LogUtil.logWarn(TAG, "startForegroundService, same service type:$type")
            return
        }
        LogUtil.logDebug(TAG, "startForegroundService, type:$type, current type:$foregroundType")
        // 创建通知通道
        val channelId = "flash_memory_channel_id"
        val channelName = getString(R.string.ai_memory)
        // Importance NONE with sound, vibration and lights off keeps the required foreground
        // notification silent.
        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        channel.apply {
            lockscreenVisibility = Notification.VISIBILITY_SECRET // 不显示在锁屏上
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
        }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        // 创建通知
        val title = getString(R.string.ai_memory)
        val intent = Intent().apply {
            component = ComponentName(PKG_AI_MEMORY, "com.oplus.aimemory.MainActivity")
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild reuses the same
        // PendingIntent. FLAG_IMMUTABLE is required on recent Android versions.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(title)
            .setSmallIcon(R.drawable.ic_flash_memory)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // If startForeground throws, foregroundType keeps its old value. A later request for the
        // same type is therefore retried, not skipped as a duplicate.
        try {
            // 启动前台服务
            startForeground(10001, notification, type)
            // 更新服务类型
            foregroundType = type
        } catch (e: Throwable) {
            LogUtil.logErrorDetail(TAG, "startForeground failed. ${e.message}")
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
        // The service enters the foreground with SPECIAL_USE before the watcher and the task
        // manager are attached.
        startForegroundService(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        AppSwitchWatcher.register(baseContext)
        // 采集任务管理器绑定服务
        CollectServiceTaskManager.attachToService(this)
        ObserveCommonConfigManager.init(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
        AppSwitchWatcher.unregister(baseContext)
        // 采集任务管理器解绑服务
        CollectServiceTaskManager.detachFromService()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand, startId: $startId, domestic")
        // The id is saved before the null check, so a delayed stop always uses the newest id. A
        // null intent returns without cancelling a pending stop.
        lastStartId = startId
        if (intent == null) return Service.START_NOT_STICKY
        // 取消延迟stopSelf
        handler.removeMessages(MSG_WHAT_STOP_SELF)
        // 触发方式
        val triggerType = intent.getIntExtra("triggerType", 0)
        val triggerEventType = TriggerType.fromIntent(intent)
        // 长按事件类型：1 新建语音采集任务，2 交由已添加的语音采集任务处理
        val longPressType = intent.getIntExtra(
            "longPressEventType",
            0
        )
        // Every task this service instance creates gets the same id, the instance's hash code.
        val taskId = this.hashCode()
        // 用户是否完成开机设置
        val userSetupComplete = SettingsUtils.getSecureInt(
            baseContext.contentResolver,
            Settings.Secure.USER_SETUP_COMPLETE,
            1
        )
        KeyLogTrack.logReceiveEvent(longPressType, triggerEventType)
        LogUtil.logDebug(TAG, "triggerType:$triggerType, longPressType:$longPressType" +
                ", userSetupComplete:$userSetupComplete")
        // For these triggers the task manager decides whether to stop the service, instead of
        // calling stopSelf directly.
        if (triggerEventType == TriggerType.UNKNOWN || triggerEventType == TriggerType.SCREENSHOT) {
            LogUtil.logWarn(TAG, "trigger type error:$triggerType")
            CollectServiceTaskManager.checkStopService()
            return START_NOT_STICKY
        }
        // The cheap cached check runs first and the live enabled check last. The setup value
        // defaults to 1 when the setting is absent, so only an explicit 0 blocks here. An app that
        // is installed but disabled passes the cache and fails the last check.
        if (!isAiMemoryInstalledCached()
            || userSetupComplete == 0
            || !isAiMemoryInstalled()
        ) {
            LogUtil.logErrorDetail(
                TAG,
                "ai memory is not installed or user setup not complete, or disabled"
            )
            // 停止服务
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // 创建采集任务
        if (triggerEventType.isVoiceCollect) {
            // VoiceCollectTask
            when (longPressType) {
                // Type 2 hands the intent to a VoiceCollectTask that already exists. If there is
                // none, the task manager may stop the service.
                2 -> {
                    if (!CollectServiceTaskManager.executeAddedTask(
                            VoiceCollectTask::class.java,
                            startId,
                            intent
                        )
                    ) {
                        LogUtil.logWarn(TAG, "VoiceCollectTask not exist")
                        CollectServiceTaskManager.checkStopService()
                    }
                }
                // Type 1 always adds a new VoiceCollectTask.
                1 -> {
                    CollectServiceTaskManager.addTask(
                        VoiceCollectTask(
                            applicationContext, taskId, startId, intent
                        )
                    )
                }
                else -> {
                    // Any other value only logs. No task is created and no stop is requested.
                    LogUtil.logErrorDetail(TAG, "longPressType is not valid !")
                }
            }
        } else if (triggerEventType == TriggerType.MAGIC_KEY) {
            // MagicKeyClickTask
            if (!CollectServiceTaskManager.executeAddedTask(
                    MagicKeyClickTask::class.java,
                    startId,
                    intent
                )
            ) {
                // The intent goes to an existing MagicKeyClickTask when there is one, and a new
                // task is created only if none exists.
                CollectServiceTaskManager.addTask(
                    MagicKeyClickTask(
                        baseContext, taskId, startId, intent
                    )
                )
            }
        } else {
            // CommonCollectTask
            CollectServiceTaskManager.addTask(
                CommonCollectTask(
                    applicationContext, taskId, startId, intent
                )
            )
        }
        return START_NOT_STICKY
    }

    /**
     * Each call restarts the 2000 ms timer. For example, calls at t=0 and t=1500 ms lead to one
     * stop check at t=3500 ms.
     */
    fun scheduleStopSelf() {
        LogUtil.logDebug(TAG, "stopSelfIfNoFurtherCommand")
        handler.removeMessages(MSG_WHAT_STOP_SELF)
        handler.sendEmptyMessageDelayed(MSG_WHAT_STOP_SELF, DELAY_STOP_SELF)
    }

    /**
     * Requires the package to be enabled, not just installed.
     */
    fun isAiMemoryInstalled(): Boolean {
        return PackageUtils.isPackageEnabled(this,
            PKG_AI_MEMORY)
    }

    /**
     * 缓存的安装状态:
     * 1表示安装，0表示未知，-1表示未安装
     */
    fun isAiMemoryInstalledCached(): Boolean {
        // Stored values are 1 for installed, -1 for not installed and 0 for unknown. Only 0
        // triggers a package lookup, and its result is then stored. Later calls return the stored
        // value without checking the package again.
        val cached = (FlashNoteSettings.getNoteValue("ai_memory_installed", 0) as Number).toInt()
        if (cached == 0) {
            val installed = PackageUtils.isPackageInstalled(
                this,
                PKG_AI_MEMORY
            )
            FlashNoteSettings.putNoteValue(
                "ai_memory_installed",
                if (installed) 1 else -1
            )
            return installed
        } else if (cached == 1) {
            return true
        } else {
            return false
        }
    }

    companion object {
        private const val TAG = "DataCollectService"
        private const val PKG_AI_MEMORY = "com.oplus.aimemory"

        /**
         * The delay is in milliseconds and is applied by scheduleStopSelf.
         */
        private const val DELAY_STOP_SELF = 2000L
        private const val MSG_WHAT_STOP_SELF = 1001
    }
}
