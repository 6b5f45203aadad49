/*
 * Robolectric tests of the Billing tab: paying a quote through the Lenco checkout dialog, and
 * saving a paid invoice as a PDF. Before each test, studioTakesLencoPayments starts LencoStandIn
 * and DriveStandIn, marks the network online and merges the Lenco settings into settings/admin.
 * clientWith then seeds a client, project and quote, launches the activity and opens Billing.
 * Payment tests find the checkout WebView in a shown dialog, call its Android bridge as the
 * checkout script would, and then read back the user and quote documents. Legacy graphics and
 * TextPdfDocument turn the PDF into recorded text, so amounts can be matched.
 */
package com.beldavia.fliport.ui.client

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.MainActivity
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.DriveStandIn
import standin.LencoStandIn

/** Paying a quote through the Lenco checkout (on the Lenco stand-in) and the invoice PDFs, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w480dp-h1800dp", shadows = [PaymentsTest.TextPdfDocument::class])
class PaymentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = FirebaseFirestore.getInstance()
    private val prefs = PreferencesRepository(app)
    /**
     * The activity launched in clientWith, closed in closeActivity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // A finished test's activity would otherwise stay composed beside the next one.
    @After
    fun closeActivity() {
        scenario?.close()
    }

    @Before
    fun studioTakesLencoPayments(): Unit = runBlocking {
        LencoStandIn.start()
        DriveStandIn.start()
        // The host's network (the stand-ins run on this machine) counts as online.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // A capability set holding INTERNET, attached to the active network below.
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        prefs.saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = DriveStandIn.credentialsJson))
        prefs.markWalkthroughDone()
        // merge writes only the three Lenco fields and leaves any other fields of settings/admin
        // in place.
        db.collection("settings").document("admin").set(
            mapOf("lencoEnabled" to true, "lencoPublicKey" to LencoStandIn.PUBLIC_KEY, "lencoSecretKey" to LencoStandIn.SECRET_KEY),
            SetOptions.merge(),
        )
        // runBlocking's last expression would otherwise be the set task; the explicit Unit matches
        // the function's declared Unit type.
        Unit
    }

    /** A signed-in client [id] with a project and [quote]. */
    private fun clientWith(id: String, quote: Quote) {
        // The client starts PENDING, so the paid test can see it become ACTIVE and the unpaid test
        // can see it stay PENDING.
        db.collection("users").document(id)
            .set(AppUser(id = id, name = "Mwila Banda", email = "$id@example.com", status = UserStatus.PENDING, initials = "MB"))
        db.collection("projects").document("p_$id").set(Project(id = "p_$id", title = "Launch Film", clientId = id))
        // The quote keeps its own id, title, amount and status; the client fields are filled from
        // id.
        db.collection("quotes").document(quote.id).set(quote.copy(clientId = id, clientName = "Mwila Banda", clientEmail = "$id@example.com"))
        runBlocking { prefs.saveSession(id, "CLIENT") }
        // Launched only after saveSession has finished under runBlocking. The helper waits for the
        // project title and then opens Billing by its tag.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        awaitTrue { shown("Launch Film") }
        compose.onNodeWithTag("nav_BILLING").performClick()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Work that went to a background thread comes back through the main looper, which a paused
    // Robolectric looper only runs when asked.
    private fun awaitTrue(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun user(id: String) = db.collection("users").document(id).get().result.toObject(AppUser::class.java)!!

    private fun quotesOf(id: String) =
        db.collection("quotes").whereEqualTo("clientId", id).get().result.documents.map { it.toObject(Quote::class.java)!! }

    /**
     * Depth-first search: the view itself if it is a WebView, otherwise the first match among a
     * ViewGroup's children, and null for any other view.
     */
    private fun findWebView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::findWebView)

    /** Taps Pay and returns the checkout page's bridge, which the Lenco checkout script calls. */
    private fun payAndOpenCheckout(): Any {
        // Pay opens the checkout dialog. The wait ends once a shown dialog holds a WebView with a
        // JavaScript interface named Android.
        compose.onNode(hasText("Pay") and hasClickAction()).performClick()
        var bridge: Any? = null
        awaitTrue {
            bridge = checkoutWebView()?.let { shadowOf(it).getJavascriptInterface("Android") }
            bridge != null
        }
        return bridge!!
    }

    private fun checkoutWebView() =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.firstNotNullOfOrNull { findWebView(it.window!!.decorView) }

    @Test
    fun aCheckoutClosedUnpaidLeavesTheQuoteUnpaid() {
        clientWith("c_pay1", Quote(id = "q_pay1", title = "Launch Film", amount = 1500.0))
        awaitTrue { shown("Quotation") }

        // The checkout script reports no success for an unpaid reference; its Close button calls onPaymentClosed.
        val bridge = payAndOpenCheckout()
        // Invoked by reflection, because the bridge is only known here as Any.
        bridge.javaClass.getMethod("onPaymentClosed").invoke(bridge)

        // The dialog must close, the client stay PENDING, and the client's one quote stay
        // AWAITING.
        awaitTrue { checkoutWebView() == null }
        assertEquals(UserStatus.PENDING, user("c_pay1").status)
        assertEquals(listOf(QuoteStatus.AWAITING), quotesOf("c_pay1").map { it.status })
    }

    @Test
    fun aPaymentLencoConfirmsActivatesTheClientAndRecordsTheAmount() {
        clientWith("c_pay3", Quote(id = "q_pay3", title = "Launch Film", amount = 1500.0))
        awaitTrue { shown("Quotation") }

        // Marked before Pay, so LencoStandIn already reports q_pay3 as paid when the payment is
        // reported.
        LencoStandIn.markPaid("q_pay3")
        // As the checkout script does for a paid reference.
        val bridge = payAndOpenCheckout()
        // The reference passed to the bridge is the quote id.
        bridge.javaClass.getMethod("onPaymentSuccess", String::class.java).invoke(bridge, "q_pay3")

        awaitTrue { user("c_pay3").status == UserStatus.ACTIVE }
        assertEquals(1500.0, user("c_pay3").amountPaid, 0.0)
        // Two quotes once the invoice is added: the original and one of type invoice.
        awaitTrue { quotesOf("c_pay3").size == 2 }
        val invoice = quotesOf("c_pay3").single { it.type == "invoice" }
        // The invoice copies the amount, records all of it as paid, and points back to q_pay3.
        assertEquals(listOf(1500.0, 1500.0, "q_pay3"), listOf(invoice.amount, invoice.amountPaid, invoice.sourceQuoteId))
        assertEquals(QuoteStatus.PAID, invoice.status)
        awaitTrue { quotesOf("c_pay3").single { it.id == "q_pay3" }.status == QuoteStatus.PAID }
    }

    @Test
    fun thePaidQuotesInvoicePdfStatesItsAmounts() {
        // Seeds an invoice that is already paid, carrying the amounts and method the PDF must
        // print.
        clientWith(
            "c_pay2",
            Quote(id = "i_pay2", title = "Brand Film", amount = 2400.0, amountPaid = 2400.0, status = QuoteStatus.PAID,
                type = "invoice", sourceQuoteId = "q_pay2", paymentMethod = "Lenco Pay"),
        )
        awaitTrue { shown("Brand Film") }

        // The first entry the app adds to the shared Downloads collection is kept here.
        val download = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), download)
        compose.onNode(hasText("Download") and hasClickAction()).performClick()

        // The file name is built from the title, with its space replaced: Brand Film gives
        // Invoice_Brand_Film.pdf.
        awaitTrue { ShadowToast.getTextOfLatestToast() == "Saved to Downloads: Invoice_Brand_Film.pdf" }
        // Under TextPdfDocument, the written bytes are the page text, one drawn string per line.
        val text = download.toString()
        assertTrue(text, "INVOICE" in text && "Mwila Banda" in text && "PAID · Lenco Pay" in text)
        // Each row allows any whitespace between label and amount: 2400.0 prints as K2,400.00 and
        // the zero balance as K0.00.
        for (row in listOf("TOTAL\\s+K2,400\\.00", "AMOUNT PAID\\s+K2,400\\.00", "BALANCE DUE\\s+K0\\.00")) {
            assertTrue(text, Regex(row).containsMatchIn(text))
        }
    }

    /**
     * Robolectric has no PdfDocument natives, so no PDF bytes can be written here: this document
     * keeps the text each page draws (Robolectric's legacy canvas records it) and writes that text
     * out, one line a call.
     */
    @Implements(PdfDocument::class)
    class TextPdfDocument {
        /**
         * Holds the text of every finished page, in order, for writeTo.
         */
        private val text = StringBuilder()

        /**
         * PdfDocument.Page's constructor is not public, so it is called by reflection with a
         * canvas over an ARGB_8888 bitmap of the page's size; under legacy graphics, that canvas
         * records each drawn string.
         */
        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
            PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }
                .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

        @Implementation
        fun finishPage(page: PdfDocument.Page) {
            // Copies each text event the page's canvas recorded, in draw order, as one line of
            // text.
            val canvas = Shadow.extract<ShadowLegacyCanvas>(page.canvas)
            repeat(canvas.textHistoryCount) { text.appendLine(canvas.getDrawnTextEvent(it).text) }
        }

        /**
         * Writes all the collected text at once, as UTF-8 bytes, which Kotlin's toByteArray uses
         * by default.
         */
        @Implementation
        fun writeTo(out: OutputStream) = out.write(text.toString().toByteArray())
    }
}
