// Stand-in for the device's trace service (com.oplus.utrace.core.UTraceService) that the UTrace SDK
// binds at each send window: it copies every database it is handed into files/utrace/core/received
// and answers the names it kept ("received_dbs") and the settings it hands to SDKs ("sdk_config").
package com.oplus.utrace.core

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import com.oplus.utrace.lib.IUTraceInterface
import java.io.File
import java.io.FileInputStream

class UTraceService : Service() {

    override fun onBind(intent: Intent?): IBinder = object : IUTraceInterface.Stub() {
        override fun sendTraceFiles(bundle: Bundle): Bundle = receive(bundle)
    }

    private fun receive(bundle: Bundle): Bundle {
        val dir = File(filesDir, "utrace/core/received").apply { mkdirs() }
        val fds = bundle.getBundle("send_dbs") ?: Bundle()
        val received = ArrayList<String>()
        fds.keySet().forEach { name ->
            val fd = fds.getParcelable(name, ParcelFileDescriptor::class.java) ?: return@forEach
            runCatching {
                fd.use { File(dir, File(name).name).outputStream().use { out -> FileInputStream(fd.fileDescriptor).copyTo(out) } }
            }.onSuccess { received += name }.onFailure { Log.w(TAG, "sendTraceFiles() $name failed", it) }
        }
        Log.i(TAG, "sendTraceFiles() received_dbs=$received")
        return Bundle().apply {
            putStringArrayList("received_dbs", received)
            putBundle("sdk_config", Bundle(sdkConfig))
        }
    }

    companion object {
        private const val TAG = "UTraceService"

        /** The settings handed to every SDK that sends (keys as the SDK's SdkConfigHolder reads them). */
        @JvmField
        val sdkConfig = Bundle().apply { putBoolean("enabled", true) }
    }
}
