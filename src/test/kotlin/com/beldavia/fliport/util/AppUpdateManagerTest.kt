/*
 * Runs AppUpdateManager's download against a local HTTP server and against an address with no
 * server, then checks the state it ends in, the install intent it starts and the file it saves
 * under cacheDir.
 */
package com.beldavia.fliport.util

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun downloadedUpdateIsReadyAndHandedToTheInstaller() = runBlocking {
        val apk = ByteArray(200_000) { (it % 7).toByte() }
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/fliport.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            start()
        }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val manager = AppUpdateManager(app)
        try {
            manager.downloadAndInstall("http://127.0.0.1:${server.address.port}/fliport.apk")
        } finally {
            server.stop(0)
        }

        assertEquals(UpdateDownloadState.ReadyToInstall, manager.state.value)
        // The handoff is an ACTION_VIEW of the APK type through the app's FileProvider authority,
        // and the saved file must match the served bytes exactly.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.provider", install.data!!.authority)
        assertArrayEquals(apk, File(app.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun deadUrlEndsInFailed() = runBlocking {
        val manager = AppUpdateManager(app)
        // No server is started for this URL, so downloadAndInstall must return rather than throw
        // and leave a Failed state.
        manager.downloadAndInstall("http://127.0.0.1:1/fliport.apk")
        assertTrue(manager.state.value is UpdateDownloadState.Failed)
    }
}
