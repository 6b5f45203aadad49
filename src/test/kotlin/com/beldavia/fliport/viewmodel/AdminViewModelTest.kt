/*
 * Exercises AdminViewModel end to end against Firestore, reached through FirebaseRepository, and
 * against DriveStandIn. One test sends a file with an existing task and checks both the copy on
 * Drive and the updated task. The other records a part payment and then the rest on a quote, and
 * checks the invoice records and the quote status. Each test triggers an action, polls with
 * waitFor until a visible result appears, and only then asserts.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AdminSettings
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.util.UploadForegroundService
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.DriveStandIn

@RunWith(RobolectricTestRunner::class)
class AdminViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val firebase = FirebaseRepository()

    @Before
    fun driveUp() = runBlocking {
        // Drive settings are saved before any view model is built, so the upload test runs with
        // root folder id "root" and the credentials that DriveStandIn hands out.
        DriveStandIn.start()
        PreferencesRepository(app).saveDriveSettings(AdminSettings(driveRootFolderId = "root", driveCredentialsJson = DriveStandIn.credentialsJson))
    }

    @Test
    fun fileSentWithAnExistingTaskLandsOnDriveAndPutsTheTaskInReview() = runBlocking {
        val project = Project(title = "Launch Video", clientId = "c-up", clientName = "Upload Client")
        val projectId = firebase.createProject(project)
        val taskId = firebase.createTask(ProjectTask(projectId = projectId, clientId = "c-up", title = "Storyboard", status = TaskStatus.IN_PROGRESS))
        // The 50,000 bytes cycle through 0..198 (index 200 gives 1), so a truncated or reordered
        // upload fails the byte-for-byte assertArrayEquals below.
        val bytes = ByteArray(50_000) { (it % 199).toByte() }
        val local = File(app.cacheDir, "storyboard.pdf").apply { writeBytes(bytes) }
        // Clears state shared from any earlier upload, so the Success wait below cannot match a
        // previous run.
        UploadForegroundService.resetState()

        // The title carries spaces around "Storyboard", yet the assertions read back taskId, so
        // the existing task is expected to be the one changed rather than a new one.
        AdminViewModel(app).createProjectTask(project.copy(id = projectId), " Storyboard ", "Second pass", Uri.fromFile(local), "storyboard.pdf")
        waitFor { UploadForegroundService.state.value is UploadState.Success }

        // single fails if the upload produced no file of that name or several.
        val stored = DriveStandIn.files().single { it.name == "storyboard.pdf" }
        assertArrayEquals(bytes, stored.bytes)
        val task = firebase.getTask(taskId)!!
        assertEquals("storyboard.pdf", task.attachedFileName)
        assertEquals(TaskStatus.REVIEW, task.status)
        // Once a file is attached, the task is expected to wait on the client.
        assertEquals("client", task.waitingOn)
        assertEquals("Second pass", task.description)
    }

    @Test
    fun partPaymentLeavesABalanceAndTheRestPaysTheQuote() = runBlocking {
        val quote = Quote(title = "Brand Pack", clientId = "c-pay", clientName = "Pay Client", amount = 1000.0)
        val quoteId = firebase.createQuote(quote)
        val vm = AdminViewModel(app)

        // Paying 400 of 1000 should add one invoice record linked by sourceQuoteId, label it with
        // the 600 balance, and leave the quote ACCEPTED rather than PAID.
        vm.markQuotePaid(quote.copy(id = quoteId), 400.0)
        waitFor { invoicesOf(quoteId).size == 1 }
        assertEquals(400.0, invoicesOf(quoteId).single().amount, 0.0)
        assertEquals("Payment of K400 received. Remaining balance: K600.", invoicesOf(quoteId).single().paymentLabel)
        assertEquals(QuoteStatus.ACCEPTED, quoteDoc(quoteId).status)

        // totalAlreadyPaid plus this payment, 400 + 600, reaches the 1000 amount, so the label
        // reads as full payment and the quote turns PAID; the 400 invoice remains, giving two.
        vm.markQuotePaid(quote.copy(id = quoteId), 600.0, totalAlreadyPaid = 400.0)
        waitFor { invoicesOf(quoteId).size == 2 }
        assertEquals("Full payment of K600 received.", invoicesOf(quoteId).single { it.amount == 600.0 }.paymentLabel)
        assertEquals(QuoteStatus.PAID, quoteDoc(quoteId).status)
    }

    /**
     * Invoices live in the same quotes collection and are told apart by sourceQuoteId; result is
     * read straight after get() without awaiting.
     */
    private fun invoicesOf(quoteId: String): List<Quote> =
        FirebaseFirestore.getInstance().collection("quotes").whereEqualTo("sourceQuoteId", quoteId).get().result
            .toObjects(Quote::class.java)

    private fun quoteDoc(quoteId: String): Quote =
        FirebaseFirestore.getInstance().collection("quotes").document(quoteId).get().result.toObject(Quote::class.java)!!
}

/** Runs the main looper, where view models work, until [done] holds. */
internal fun waitFor(done: () -> Boolean) {
    // Ten-second deadline; once it passes, check throws IllegalStateException("timed out") and
    // fails the test.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // idle() runs everything queued on the paused main looper; the 10 ms sleep then lets work
        // on other threads progress before done is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
