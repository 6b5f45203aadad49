package com.beldavia.fliport.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.beldavia.fliport.viewmodel.UploadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs queued Drive uploads one at a time and keeps the app in the foreground with a progress
 * notification while any is queued or running. The upload state lives in the companion, so view
 * models can post and watch it without binding to the service.
 */
class UploadForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "fliport_uploads"
        private const val NOTIFICATION_ID = 4104

        private val _state = MutableStateFlow<UploadState>(UploadState.Idle)
        val state: StateFlow<UploadState> = _state.asStateFlow()

        // Jobs queued or running; the service stops itself when this drops to 0.
        private val pending = MutableStateFlow(0)
        private val queue = Channel<Pair<String, suspend (onProgress: (Float, Long) -> Unit) -> UploadJobResult>>(Channel.UNLIMITED)
        private val worker by lazy {
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                for ((fileName, job) in queue) {
                    runCatching { job { p, t -> setState(UploadState.Uploading(fileName, p, t)) } }
                        .onSuccess { setState(UploadState.Success(it.fileName)) }
                        .onFailure { setState(UploadState.Error(it.message ?: "Upload failed")) }
                    pending.update { it - 1 }
                }
            }
        }

        fun setState(s: UploadState) { _state.value = s }

        fun resetState() { _state.value = UploadState.Idle }

        /** Queues a job; its progress is shown under the file name of the Uploading state posted before it. */
        fun enqueue(job: suspend (onProgress: (Float, Long) -> Unit) -> UploadJobResult) {
            val fileName = (_state.value as? UploadState.Uploading)?.fileName.orEmpty()
            pending.update { it + 1 }
            queue.trySend(fileName to job)
            worker
        }

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, UploadForegroundService::class.java))
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Uploads", NotificationManager.IMPORTANCE_LOW)
        )
        scope.launch {
            combine(state, pending) { s, n -> s to n }.collect { (s, n) ->
                if (n == 0) stopSelf()
                else getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification(s))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(state.value), type)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(s: UploadState) = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle("Uploading to Drive")
        .setContentText((s as? UploadState.Uploading)?.fileName.orEmpty())
        .setProgress(100, ((s as? UploadState.Uploading)?.progress ?: 0f).times(100).toInt(), s !is UploadState.Uploading || s.progress <= 0f)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()
}
