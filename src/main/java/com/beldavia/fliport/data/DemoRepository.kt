/*
 * Serves fixed sample data for one demo client: projects, files and quotes as plain lists, plus a
 * message thread. Messages, files and quotes are each held in a MutableStateFlow and exposed
 * read-only as a StateFlow. sendMessage, updateFileApproval and updateQuoteStatus replace the
 * whole list, so collectors receive each change as a new value. demoFiles and demoQuotes only seed
 * their flows and stay unchanged. Nothing is stored elsewhere, so every edit is lost when the
 * process ends.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Message
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteLine
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.UserRole
import com.beldavia.fliport.model.UserStatus
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As a Kotlin object there is one instance per process, so every reader of these flows sees the
 * same edits.
 */
object DemoRepository {

    /**
     * Its id "demo_client" is the clientId of every project and quote, the uploadedBy of every
     * file and the sender of message m2.
     */
    val demoClient = AppUser(
        id = "demo_client",
        name = "Alex Johnson",
        email = "demo@studio.example",
        company = "Creative Co.",
        role = UserRole.CLIENT,
        status = UserStatus.ACTIVE,
        initials = "AJ"
    )

    /**
     * progress reaches 100 only on the COMPLETED project, whose dueLabel reads "Delivered";
     * dueLabel is display text, not a date.
     */
    val demoProjects = listOf(
        Project(
            id = "p1", title = "Brand Identity Package", clientId = "demo_client",
            clientName = "Alex Johnson", status = ProjectStatus.ACTIVE,
            progress = 65, dueLabel = "Due Jun 20", description = "Full brand identity including logo, typography, and color system."
        ),
        Project(
            id = "p2", title = "Social Media Kit", clientId = "demo_client",
            clientName = "Alex Johnson", status = ProjectStatus.REVIEW,
            progress = 90, dueLabel = "Due Jun 10", description = "Animated post templates and story designs for Instagram and TikTok."
        ),
        Project(
            id = "p3", title = "Intro Animation", clientId = "demo_client",
            clientName = "Alex Johnson", status = ProjectStatus.COMPLETED,
            progress = 100, dueLabel = "Delivered", description = "5-second animated logo intro for YouTube channel."
        )
    )

    /**
     * Each item repeats its project's id and title (f1 and f2 to p1, f3 to p2, f4 to p3), so
     * renaming a project means editing both places. canDownload is set apart from approvalStatus:
     * f1 is PENDING yet downloadable, while f2 is APPROVED but not.
     */
    val demoFiles = listOf(
        FileItem(
            id = "f1", name = "Brand_Style_Guide_v2.pdf", ext = "pdf",
            projectId = "p1", projectTitle = "Brand Identity Package",
            uploadedByName = "Sample Studio", uploadedBy = "demo_client",
            approvalStatus = FileApprovalStatus.PENDING, canDownload = true
        ),
        FileItem(
            id = "f2", name = "Logo_Final_v3.png", ext = "png",
            projectId = "p1", projectTitle = "Brand Identity Package",
            uploadedByName = "Sample Studio", uploadedBy = "demo_client",
            approvalStatus = FileApprovalStatus.APPROVED, canDownload = false
        ),
        FileItem(
            id = "f3", name = "Social_Templates.zip", ext = "zip",
            projectId = "p2", projectTitle = "Social Media Kit",
            uploadedByName = "Sample Studio", uploadedBy = "demo_client",
            approvalStatus = FileApprovalStatus.APPROVED, canDownload = true
        ),
        FileItem(
            id = "f4", name = "Intro_Animation_Final.mp4", ext = "mp4",
            projectId = "p3", projectTitle = "Intro Animation",
            uploadedByName = "Sample Studio", uploadedBy = "demo_client",
            approvalStatus = FileApprovalStatus.APPROVED, canDownload = false
        )
    )

    /**
     * amount is stored, not summed from lines, so keep the two equal: 800+600+500+450+450
     * = 2800, 200+550+200 = 950 and 800+400+300 = 1500.
     */
    val demoQuotes = listOf(
        Quote(
            id = "QT-2024-001", title = "Brand Identity Package",
            clientId = "demo_client", clientName = "Alex Johnson",
            status = QuoteStatus.ACCEPTED, amount = 2800.0,
            issued = "May 15", expires = "Jun 15",
            lines = listOf(
                QuoteLine("Logo Design", "", 1, 1, 800.0),
                QuoteLine("Brand Guidelines", "", 1, 1, 600.0),
                QuoteLine("Color & Typography System", "", 1, 1, 500.0),
                QuoteLine("Business Card & Letterhead", "", 1, 1, 450.0),
                QuoteLine("Social Media Templates (5)", "", 1, 1, 450.0),
            )
        ),
        Quote(
            id = "QT-2024-002", title = "Intro Animation (5 sec)",
            clientId = "demo_client", clientName = "Alex Johnson",
            status = QuoteStatus.PAID, amount = 950.0,
            issued = "May 1", expires = "",
            lines = listOf(
                QuoteLine("Storyboard & Concept", "", 1, 1, 200.0),
                QuoteLine("Animation Production", "", 1, 1, 550.0),
                QuoteLine("Sound Design", "", 1, 1, 200.0),
            )
        ),
        Quote(
            id = "QT-2024-003", title = "Q3 Content Package",
            clientId = "demo_client", clientName = "Alex Johnson",
            status = QuoteStatus.AWAITING, amount = 1500.0,
            issued = "Jun 7", expires = "Jun 21",
            lines = listOf(
                QuoteLine("10 x Animated Posts", "", 1, 1, 800.0),
                QuoteLine("5 x Story Templates", "", 1, 1, 400.0),
                QuoteLine("Monthly Revisions", "", 1, 1, 300.0),
            )
        )
    )

    /**
     * All three seeds take Timestamp.now() when the object is first initialized, so their times
     * are nearly equal and list order alone gives the thread order.
     */
    private val _messages = MutableStateFlow(listOf(
        Message("m1", "admin_demo_client", "admin", "Sample Studio",
            text = "Hi Alex! Your brand style guide v2 is ready for review. Let us know your thoughts!",
            timestamp = Timestamp.now()),
        Message("m2", "admin_demo_client", "demo_client", "Alex Johnson",
            text = "Looks great so far! Can we adjust the primary color to be slightly warmer?",
            timestamp = Timestamp.now()),
        Message("m3", "admin_demo_client", "admin", "Sample Studio",
            text = "Absolutely! We'll update it and send a revised version by end of day.",
            timestamp = Timestamp.now())
    ))
    /**
     * Read-only view; changes go only through sendMessage.
     */
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * Starts as demoFiles; updates build new lists and copies, so demoFiles itself keeps its
     * original statuses.
     */
    private val _files = MutableStateFlow(demoFiles)
    val files: StateFlow<List<FileItem>> = _files.asStateFlow()

    private val _quotes = MutableStateFlow(demoQuotes)
    val quotes: StateFlow<List<Quote>> = _quotes.asStateFlow()

    fun sendMessage(msg: Message) {
        // Appends at the end, so list order is send order. There is no duplicate check, so sending
        // the same message twice adds it twice.
        _messages.value = _messages.value + msg
    }

    fun updateFileApproval(fileId: String, status: FileApprovalStatus) {
        // map keeps size and order and changes every item whose id matches:
        // updateFileApproval("f1", APPROVED) makes f1 APPROVED and leaves f2 to f4 as they were.
        // An unknown id yields an equal list, and StateFlow drops equal values, so collectors then
        // see nothing.
        _files.value = _files.value.map {
            if (it.id == fileId) it.copy(approvalStatus = status) else it
        }
    }

    fun updateQuoteStatus(quoteId: String, status: QuoteStatus) {
        // Only status changes; amount and lines stay as they are, so
        // updateQuoteStatus("QT-2024-003", ACCEPTED) keeps 1500.0 and its three lines. Setting a
        // status the quote already has is likewise not emitted.
        _quotes.value = _quotes.value.map {
            if (it.id == quoteId) it.copy(status = status) else it
        }
    }
}
