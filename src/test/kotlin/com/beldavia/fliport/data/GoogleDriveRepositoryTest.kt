/*
 * Checks GoogleDriveRepository against DriveStandIn. Before each test, DriveStandIn is started,
 * and its credentials and a "root" folder id are saved through PreferencesRepository, where the
 * repository reads them. The tests upload a file and read it back through its metadata and through
 * FileDownloader. They also look up client folders by name within a parent, and show that blank
 * credentials leave the repository unready.
 */
package com.beldavia.fliport.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.util.FileDownloader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.DriveStandIn

@RunWith(RobolectricTestRunner::class)
class GoogleDriveRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferencesRepository(app)
    private val drive = GoogleDriveRepository(app)

    @Before
    fun connect() = runBlocking {
        DriveStandIn.start()
        prefs.saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = DriveStandIn.credentialsJson))
    }

    @Test
    fun uploadedFileLandsOnDriveAndComesBack() = runBlocking {
        // A repeating, non-constant pattern, so any reordered, dropped or extra byte fails the
        // array comparisons below.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        val local = File(app.cacheDir, "brief.pdf").apply { writeBytes(bytes) }
        val folder = drive.getOrCreateClientFolder("Upload Client", "root").getOrThrow()
        val fractions = mutableListOf<Float>()

        val result = drive.uploadFile(Uri.fromFile(local), "brief.pdf", "application/pdf", folder) { p, total ->
            fractions += p
            assertEquals(bytes.size.toLong(), total)
        }.getOrThrow()

        val stored = DriveStandIn.files().single { it.id == result.fileId }
        assertEquals(listOf(folder), stored.parents)
        assertArrayEquals(bytes, stored.bytes)
        // Progress must never go backwards and must end above 90%. The callback's total must equal
        // the file size on every call.
        assertTrue(fractions.last() > 0.9f && fractions.zipWithNext().all { (a, b) -> a <= b })

        val meta = drive.getFileMetadata(result.fileId).getOrThrow()
        assertEquals("brief.pdf", meta.name)
        assertEquals("application/pdf", meta.mimeType)
        assertEquals(bytes.size.toLong(), meta.sizeBytes)
        assertEquals(result.webViewLink, meta.webViewLink)

        val downloaded = FileDownloader.download(app, drive, result.fileId, "pdf")
        // The download lands at FileDownloader.cachedFile's path for this id and extension, and
        // its bytes match the upload.
        assertEquals(FileDownloader.cachedFile(app, result.fileId, "pdf"), downloaded)
        assertArrayEquals(bytes, downloaded.readBytes())
    }

    @Test
    fun folderIsMadeOnceThenFoundByNameInItsParent() = runBlocking {
        val parent = drive.getOrCreateClientFolder("Clients", "root").getOrThrow()
        // The name holds an apostrophe and an ampersand. The second lookup must find the first
        // folder by this name instead of making another, and the same name under "root" must be a
        // separate folder.
        val first = drive.getOrCreateClientFolder("O'Neil & Sons", parent).getOrThrow()
        val again = drive.getOrCreateClientFolder("O'Neil & Sons", parent).getOrThrow()
        val elsewhere = drive.getOrCreateClientFolder("O'Neil & Sons", "root").getOrThrow()

        assertEquals(first, again)
        assertTrue(elsewhere != first)
        assertEquals(1, DriveStandIn.files().count { it.name == "O'Neil & Sons" && parent in it.parents })
    }

    @Test
    fun withoutCredentialsDriveIsNotReadyAndCallsFail() = runBlocking {
        assertTrue(drive.isReady)
        // isReady follows the saved credentials without a new repository: blanking them turns it
        // false, and calls then fail.
        prefs.saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = ""))
        assertFalse(drive.isReady)
        assertTrue(drive.getOrCreateClientFolder("Clients", "root").isFailure)
    }
}
