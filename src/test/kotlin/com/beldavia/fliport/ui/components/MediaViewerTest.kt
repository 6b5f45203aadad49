/*
 * Drives the whole app through Robolectric and Compose to open a stored image, PDF and video from
 * a client's Files tab and check each viewer. The @Before writes a client, a project and Drive
 * settings, then saves a client session. For each test, openStoredFile uploads bytes to
 * DriveStandIn, writes a matching Firestore file record, launches MainActivity and taps Open. The
 * two shadow classes replace PdfRenderer and its Page: the renderer parses every page size once,
 * and each page it opens looks up its own size by index.
 */
package com.beldavia.fliport.ui.components

import android.app.Application
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.data.GoogleDriveRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.DriveStandIn

/** Files a client opens from the portal's Files tab, shown in the in-app viewers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1800dp", shadows = [MediaViewerTest.ShadowPdfRenderer::class, MediaViewerTest.ShadowPdfPage::class])
class MediaViewerTest {
    /**
     * An empty rule launches nothing; each test starts MainActivity itself after seeding data, and
     * the rule is used only to find and click nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    private val prefs = PreferencesRepository(app)
    /**
     * The nanoTime suffix gives each run its own user id, so the clientId query in the drawing
     * test matches only files written for this client.
     */
    private val client = "c_ada" + System.nanoTime()

    @Before
    fun clientWithAProject() = runBlocking {
        DriveStandIn.start()
        prefs.saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = DriveStandIn.credentialsJson))
        prefs.markWalkthroughDone()
        db.collection("users").document(client)
            .set(AppUser(id = client, name = "Ada Client", email = "ada@example.com", status = UserStatus.ACTIVE, initials = "AC"))
        db.collection("projects").document("p_ada").set(Project(id = "p_ada", title = "Brand Film", clientId = client))
        prefs.saveSession(client, "CLIENT")
    }

    // Puts the file on the Drive stand-in and lists it among the client's files, then opens it with its card's Open.
    private fun openStoredFile(name: String, bytes: ByteArray) {
        val local = File(app.cacheDir, "seed-$name").apply { writeBytes(bytes) }
        // getOrThrow fails the test if the upload fails; the returned fileId and webViewLink are
        // what the Firestore record below points the viewer at.
        val upload = runBlocking { GoogleDriveRepository(app).uploadLocalFile(local, "application/octet-stream", "root") { _, _ -> } }.getOrThrow()
        // The ext is the text after the last dot, so "brief.pdf" gives "pdf"; the document id is
        // f_ plus the name, so writing the same name again overwrites one document.
        db.collection("files").document("f_$name").set(
            FileItem(id = "f_$name", name = name, ext = name.substringAfterLast('.'), clientId = client, projectId = "p_ada",
                driveFileId = upload.fileId, driveViewLink = upload.webViewLink, approvalStatus = FileApprovalStatus.APPROVED)
        )
        ActivityScenario.launch(MainActivity::class.java)
        // Waiting for the project title ensures the client's data has loaded before the Files tab,
        // tagged nav_FILES, is tapped.
        awaitTrue { compose.onAllNodesWithText("Brand Film").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("nav_FILES").performClick()
        awaitTrue { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText needs exactly one match, so the single seeded file must be the only card
        // with an Open button.
        compose.onNodeWithText("Open").performClick()
    }

    // Runs the main looper too, where the view models' coroutines resume, while waiting on the stand-ins.
    private fun awaitTrue(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun awaitDescription(d: String) = awaitTrue { compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anImageOpensInThePreviewAndADrawingOnItIsSavedAsANewDriveFile() {
        // Encodes a blank 40 by 30 bitmap as PNG; the class runs in NATIVE graphics mode, so the
        // bitmap and its compress call produce real image bytes.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openStoredFile("moodboard.png", png.toByteArray())
        // The Draw button appearing shows that the image preview has opened.
        awaitDescription("Draw")

        compose.onNodeWithContentDescription("Draw").performClick()
        // The image node carries the file name as its description; a swipe from its centre to 80
        // px right and 40 px down draws one stroke before Send.
        compose.onNodeWithContentDescription("moodboard.png").performTouchInput { swipe(center, center + Offset(80f, 40f)) }
        compose.onNodeWithText("Send").performClick()

        // Success needs both a new PNG on DriveStandIn whose name starts with moodboard_annotated_
        // and a Firestore file record for this client with the same prefix.
        awaitTrue { DriveStandIn.files().any { it.name.startsWith("moodboard_annotated_") && it.name.endsWith(".png") } }
        awaitTrue { db.collection("files").whereEqualTo("clientId", client).get().result.documents.any { it.getString("name").orEmpty().startsWith("moodboard_annotated_") } }
    }

    @Test
    fun aPdfOpensOnItsFirstPage() {
        openStoredFile("brief.pdf", PDF.toByteArray())
        // The shadow finds two Page objects in PDF, so the count reads 2; the first page's image
        // is described as Page 1.
        awaitTrue { compose.onAllNodesWithText("Page 1 of 2").fetchSemanticsNodes().isNotEmpty() }
        awaitDescription("Page 1")
    }

    @Test
    fun aVideoOpensItsPlayerSheet() {
        // 2048 zero bytes suffice because the test only checks that the player sheet's controls
        // appear.
        openStoredFile("cut.mp4", ByteArray(2048))
        awaitDescription("Capture frame")
        // Once tapped, the loop button's description flips from Enable loop to Disable loop, which
        // shows the toggle took effect.
        compose.onNodeWithContentDescription("Enable loop").performClick()
        awaitDescription("Disable loop")
    }

    /** Robolectric has no pdfium: the page count and sizes are read from the file's page objects, and pages render blank. */
    @Implements(PdfRenderer::class)
    class ShadowPdfRenderer {
        /**
         * This is the PdfRenderer being shadowed; openPage passes it to the Page constructor so
         * that ShadowPdfPage can reach this shadow's sizes.
         */
        @RealObject lateinit var real: PdfRenderer
        /**
         * Holds one width and height pair per page, in the order the page objects appear in the
         * file; it stays empty until the constructor runs.
         */
        var sizes: List<Pair<Int, Int>> = emptyList()

        @Implementation
        fun __constructor__(input: ParcelFileDescriptor) {
            // ISO-8859-1 maps each byte to exactly one char, so binary bytes never fail decoding
            // and the regex sees the file byte for byte.
            val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
            // Matches a /Type /Page dictionary, but not /Type /Pages, whose MediaBox starting at 0
            // 0 comes before the dictionary's next '>'; the two captured numbers are width and
            // height. In PDF below, each page object gives (200, 300), and the /Pages object with
            // its /Count is passed over.
            sizes = Regex("""/Type\s*/Page\b(?!s)[^>]*?/MediaBox\s*\[\s*0 0 (\d+) (\d+)""").findAll(text)
                .map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toList()
        }

        /**
         * The count is the number of matched page objects, so a file where nothing matches reports
         * zero pages.
         */
        @Implementation fun getPageCount() = sizes.size

        /**
         * Builds a real Page through its (PdfRenderer, int) constructor by reflection, which
         * Robolectric routes to ShadowPdfPage's __constructor__.
         */
        @Implementation
        fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

        @Implementation fun close() = Unit
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPdfPage {
        private lateinit var size: Pair<Int, Int>

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            // Looks up the size in the renderer's shadow; an index past the matched pages throws
            // here.
            size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
        }

        @Implementation fun getWidth() = size.first
        @Implementation fun getHeight() = size.second
        /**
         * Drawing is skipped, so the bitmap keeps whatever it held when passed in.
         */
        @Implementation fun render(bitmap: Bitmap, clip: android.graphics.Rect?, transform: android.graphics.Matrix?, mode: Int) = Unit
        @Implementation fun close() = Unit
    }

    companion object {
        /**
         * A minimal two-page document: a Catalog, a Pages node listing objects 3 and 4, and two
         * Page objects each 200 by 300, which the test expects to show as Page 1 of 2.
         */
        const val PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n" +
            "trailer<</Root 1 0 R>>\n%%EOF\n"
    }
}
