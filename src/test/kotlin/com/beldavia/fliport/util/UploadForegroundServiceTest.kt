/*
 * Runs two jobs through UploadForegroundService's shared queue and watches its state. The first
 * job uploads a file to DriveStandIn and should end in Success with the job's result name. The
 * second throws and should end in Error carrying the exception message.
 */
package com.beldavia.fliport.util

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.viewmodel.UploadState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.DriveStandIn

@RunWith(RobolectricTestRunner::class)
class UploadForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun queuedUploadRunsAndEndsInSuccessOrError() = runBlocking {
        DriveStandIn.start()
        PreferencesRepository(app).saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = DriveStandIn.credentialsJson))
        val drive = GoogleDriveRepository(app)
        val local = File(app.cacheDir, "moodboard.png").apply { writeBytes(ByteArray(150_000) { it.toByte() }) }
        // Collects each progress value the Drive upload reports.
        val progress = mutableListOf<Float>()

        // Set before queueing, so the Success awaited below must come from this job.
        UploadForegroundService.setState(UploadState.Uploading("moodboard.png"))
        UploadForegroundService.enqueue { onProgress ->
            drive.uploadFile(Uri.fromFile(local), "moodboard.png", "image/png", "root") { p, t -> progress += p; onProgress(p, t) }.getOrThrow()
            UploadJobResult("moodboard.png")
        }
        // The service starts after the job is queued; the second job below is queued with no new
        // start call.
        UploadForegroundService.start(app)

        val done = withTimeout(10_000) { UploadForegroundService.state.first { it is UploadState.Success } }
        assertEquals(UploadState.Success("moodboard.png"), done)
        assertTrue(progress.isNotEmpty() && DriveStandIn.files().any { it.name == "moodboard.png" })
        // error() throws an IllegalStateException with this message, and the expected Error state
        // carries that message.
        UploadForegroundService.enqueue { error("Drive quota exceeded") }
        val failed = withTimeout(10_000) { UploadForegroundService.state.first { it is UploadState.Error } }
        assertEquals(UploadState.Error("Drive quota exceeded"), failed)
    }
}
