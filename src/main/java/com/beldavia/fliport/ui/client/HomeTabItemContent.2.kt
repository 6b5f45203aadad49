package com.beldavia.fliport.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.QuoteStatus
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.FOLDER_DOC_EXTS
import com.beldavia.fliport.ui.components.effectiveFolder
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Item content for home tab workspace folder cards.
 */
internal class HomeTabItemContent(
    private val currentProjectFiles: List<FileItem>,
    private val isAdminView: Boolean,
    private val lockedFolders: SnapshotStateList<String>,
    private val folderGold: Color,
    private val viewModel: ClientViewModel,
    private val onTab: (ClientTab) -> Unit,
    private val folderDescOverrides: SnapshotStateMap<String, String>,
    private val folderOverrides: SnapshotStateMap<String, Pair<String, Color>>,
    private val customFolders: SnapshotStateList<CustomFolder>,
    private val quotesState: State<List<Quote>>,
    private val userState: State<AppUser?>,
    private val workflowTasksState: State<List<ProjectTask>>,
    private val seenTaskIdsState: State<Set<String>>,
    private val seenFileIdsState: State<Set<String>>,
    private val showLockedDelivSheet: MutableState<Boolean>,
    private val folderMenuTarget: MutableState<WorkspaceFolder?>,
    private val filesState: State<List<FileItem>>,
    private val openCustomFolderId: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // ── Workspace: Videos + Documents ──
        Spacer(Modifier.height(28.dp))

        val videoFileCount    = currentProjectFiles.count { effectiveFolder(it) == "videos" }
        val docFileCount      = currentProjectFiles.count { effectiveFolder(it) == "documents" }
        // Every non-declined entry is counted here, invoices included.
        val quoteCount        = quotesState.value.count { it.status != QuoteStatus.DECLINED }
        // Example: 3 document files plus 2 non-declined quotes gives 5.
        val docCount          = docFileCount + quoteCount
        val deliverableCount  = currentProjectFiles.count { effectiveFolder(it) == "deliverables" }

        // ── Unseen detection ──
        val currentClientId = userState.value?.id ?: ""

        // ── Review tasks ──
        val reviewTasks       = workflowTasksState.value.filter { it.status == TaskStatus.REVIEW }
        // Ids and titles of REVIEW tasks, matched against file fields in isInReview.
        val reviewTaskIds     = reviewTasks.map { it.id }.toSet()
        val reviewTaskTitles  = reviewTasks.map { it.title }.toSet()

        val videoFiles = currentProjectFiles.filter { effectiveFolder(it) == "videos" }
        val docFiles   = currentProjectFiles.filter { effectiveFolder(it) == "documents" }
        val delivFiles = currentProjectFiles.filter { effectiveFolder(it) == "deliverables" }

        // ── Review task thumbnails ──
        fun taskThumb(t: ProjectTask) = t.attachedFileThumbnailUrl.ifBlank { t.attachedFileUrl }
        // Falls back to the attached file URL when no thumbnail URL is set.
        val reviewInTaskFiles = reviewTasks.filter { taskThumb(it).isNotBlank() }
        // Text after the last dot, lowercased: "Cut.MP4" gives "mp4". A name with no dot gives an
        // empty extension.
        fun taskExt(t: ProjectTask) = t.attachedFileName.substringAfterLast('.', "").lowercase()
        // Split review tasks by file type — only tasks whose attached file matches the folder show that folder's badge
        val reviewVideoTasksForBadge = reviewTasks.filter { taskExt(it) !in FOLDER_DOC_EXTS && !it.isDeliverable }
        // Deliverable review tasks feed neither badge. Every other review task falls into exactly
        // one of the two, by whether its extension is in FOLDER_DOC_EXTS.
        val reviewDocTasksForBadge   = reviewTasks.filter { taskExt(it) in FOLDER_DOC_EXTS && !it.isDeliverable }
        // These lists keep only tasks with a thumbnail or file URL. A review task without one
        // still raises the badge but adds no thumbnail.
        val reviewVideoTasksAll = reviewInTaskFiles.filter { taskExt(it) !in FOLDER_DOC_EXTS && !it.isDeliverable }
        val reviewDocTasksAll   = reviewInTaskFiles.filter { taskExt(it) in FOLDER_DOC_EXTS && !it.isDeliverable }
        val reviewVideoTasks = reviewVideoTasksAll.map { taskThumb(it) }
        val reviewDocTasks   = reviewDocTasksAll.map { taskThumb(it) }
        // Per-section unseen task detection — each folder only reacts to its own file type
        val unseenVideoTasksCount = reviewVideoTasksForBadge.count { it.id !in seenTaskIdsState.value }
        val unseenDocTasksCount   = reviewDocTasksForBadge.count   { it.id !in seenTaskIdsState.value }
        val unseenVideoTasks = unseenVideoTasksCount > 0
        val unseenDocTasks   = unseenDocTasksCount > 0

        // Stable sort: files needing attention (new or in review) move to the end, other files
        // keep their order. Example: [A needs attention, B, C] becomes [B, C, A], so the take(n)
        // calls below pick up B and C first.
        fun sortedForFan(list: List<FileItem>) = list.sortedBy { f ->
            if (needsAttention(currentClientId, seenFileIdsState, reviewTaskIds, reviewTaskTitles, f)) 1 else 0
        }
        val fCArdVideoThumbs = sortedForFan(videoFiles).map { thumbUrl(it) }.filter { it.isNotEmpty() }
        val fCArdDocThumbs   = sortedForFan(docFiles).map { thumbUrl(it) }.filter { it.isNotEmpty() }
        val fCArdDelThumbs   = sortedForFan(delivFiles).map { thumbUrl(it) }.filter { it.isNotEmpty() }
        // 2 file thumbs + 1 review-task thumb when a review task with a thumbnail exists for that file type, else 3 file thumbs
        val fCArdVideoAllThumbs = reviewVideoTasks.firstOrNull()?.let { fCArdVideoThumbs.take(2) + it } ?: fCArdVideoThumbs.take(3)
        // Both cards show at most three thumbnails. Example: 5 file thumbs plus a review-task
        // thumb gives files 1 and 2 and then the task thumb; with no review-task thumb it gives
        // files 1 to 3.
        val fCArdDocAllThumbs   = reviewDocTasks.firstOrNull()?.let   { fCArdDocThumbs.take(2)   + it } ?: fCArdDocThumbs.take(3)
        val fCArdDelThumbsShown = fCArdDelThumbs.take(3)

        // ── NEW badge logic ──
        // Each section badge covers both new files and new review tasks of that file type
        val newVideoFiles = videoFiles.filter { isUnseenFolderFile(seenFileIdsState, it) }
        val newDocFiles   = docFiles.filter { isUnseenFolderFile(seenFileIdsState, it) }
        val newDelivFiles = delivFiles.filter { isUnseenFolderFile(seenFileIdsState, it) }
        val hasNewVideos = newVideoFiles.isNotEmpty()
        val hasNewDocs   = newDocFiles.isNotEmpty()
        val hasNewDeliv  = newDelivFiles.isNotEmpty()
        // Example: 2 new video files plus 1 unseen video review task gives a badge of 3.
        val videoBadgeCount   = newVideoFiles.size + unseenVideoTasksCount
        val docBadgeCount     = newDocFiles.size + unseenDocTasksCount
        val delivBadgeCount   = newDelivFiles.size

        // ── Balance due ──
        val isInvoice = { q: Quote ->
            q.type == "invoice" ||
            q.sourceQuoteId.isNotEmpty() ||
            q.title.contains("invoice", ignoreCase = true)
        }

        // Quotations: everything that isn't an invoice
        val quotesOnly = quotesState.value.filter { !isInvoice(it) }

        // Paid invoices
        val paidInvoices = quotesState.value.filter { isInvoice(it) && it.status == QuoteStatus.PAID }
        // Pending is the quotation total minus the paid-invoice total, floored at zero. Example:
        // quotes of 1000 and 500 with 600 paid gives 900; with 2000 paid it gives 0.
        val invoicePaidAmount = paidInvoices.sumOf { it.amount }

        // Pending = quotations - paid invoices
        val pendingFromQuotes = (quotesOnly.sumOf { it.amount } - invoicePaidAmount).coerceAtLeast(0.0)

        // Paid "Balance Payment" invoices
        val balancePaymentPaid = quotesState.value
            .filter { it.type == "invoice" && it.title == "Balance Payment" && it.status == QuoteStatus.PAID }
            .sumOf { it.amount }

        // Use the user's amountRemaining when > 0, else fall back to the quotes-computed value.
        val baseAmountRemaining = userState.value?.amountRemaining?.takeIf { it > 0 } ?: pendingFromQuotes
        // A stored amountRemaining of zero, a negative value or no user falls back to
        // pendingFromQuotes. Paid "Balance Payment" invoices are then subtracted and the result
        // floored at zero. Example: remaining 800 minus 300 paid gives 500.
        val amountRemaining = (baseAmountRemaining - balancePaymentPaid).coerceAtLeast(0.0)

        // ── Deliverable gate ──
        val hasBalanceDue = !isAdminView && amountRemaining > 0
        val adminLockedDelivFolder = lockedFolders.contains("deliverables")
        // hasBalanceDue is never true in admin view, so admins are gated only by the studio lock,
        // while clients are gated by either the lock or the balance.
        val deliverableAccessLocked = hasBalanceDue || adminLockedDelivFolder

        // Admins always see the deliverables card. Clients see it only once at least one
        // deliverable file exists.
        if (isAdminView || currentProjectFiles.any { effectiveFolder(it) == "deliverables" }) {
            WorkspaceWideCard(
                title = homeTabFolderLabel(folderOverrides, "deliverables", "Deliverables"),
                description = if (hasBalanceDue) "Pay to unlock your files" else if (adminLockedDelivFolder) "Locked by studio" else (homeTabFolderDesc(folderDescOverrides, "deliverables", "Final outputs and reviews")),
                fileCount = deliverableCount,
                thumbnails = fCArdDelThumbsShown,
                onClick = remember(hasBalanceDue, adminLockedDelivFolder, newDelivFiles, viewModel, onTab) { {
                    // The balance check comes first, so a client who owes money gets the payment
                    // sheet even when the folder is also locked by the studio. Files are marked
                    // seen only on the unlocked branch.
                    when {
                        hasBalanceDue -> { showLockedDelivSheet.value = true }
                        // Clicking a card locked by the studio does nothing.
                        adminLockedDelivFolder -> { /* admin-locked: disabled */ }
                        else -> { newDelivFiles.forEach { viewModel.markFileSeen(it.id) }; onTab(ClientTab.DELIVERABLES) }
                    }
                } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                folderColor = homeTabFolderColor(folderOverrides, "deliverables", folderGold),
                newCount = if (deliverableAccessLocked) 0 else delivBadgeCount,
                newBadgeLabel = when {
                    // Labels the badge when one of the new files was uploaded by the current user.
                    // With no user loaded the id is empty, and since unseen files need a non-blank
                    // uploader, nothing matches.
                    newDelivFiles.any { it.uploadedBy == currentClientId } -> "File added"
                    else -> null
                },
                isLocked = deliverableAccessLocked,
                onLongClick = remember(folderDescOverrides, folderOverrides, onTab) { { folderMenuTarget.value = WorkspaceFolder("deliverables", "Deliverables", homeTabFolderDesc(folderDescOverrides, "deliverables", "Final outputs and reviews"), homeTabFolderColor(folderOverrides, "deliverables", folderGold)) { onTab(ClientTab.DELIVERABLES) } } }
            )
            Spacer(Modifier.height(14.dp))
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Determine lock states first
            val videosAdminLocked = lockedFolders.contains("videos")
            val docsAdminLocked = lockedFolders.contains("documents")

            // Videos & Images — show NEW badge using list-based detection
            WorkspaceSquareCard(
                title = homeTabFolderLabel(folderOverrides, "videos", "Videos & Images"),
                description = if (videosAdminLocked) "Locked by studio" else (homeTabFolderDesc(folderDescOverrides, "videos", "View and manage files")),
                fileCount = videoFileCount,
                thumbnails = fCArdVideoAllThumbs,
                onClick = remember(videosAdminLocked, newVideoFiles, viewModel, onTab) { { if (!videosAdminLocked) { newVideoFiles.forEach { viewModel.markFileSeen(it.id) }; onTab(ClientTab.FILES) } } },
                modifier = Modifier.weight(1f),
                folderColor = homeTabFolderColor(folderOverrides, "videos", folderGold),
                newCount = if (videosAdminLocked) 0 else videoBadgeCount,
                newBadgeLabel = when {
                    newVideoFiles.any { it.uploadedBy == currentClientId } -> "File added"
                    else -> null
                },
                isLocked = videosAdminLocked,
                hasActiveTasks = !videosAdminLocked && unseenVideoTasks,
                onLongClick = remember(folderDescOverrides, folderOverrides, onTab) { { folderMenuTarget.value = WorkspaceFolder("videos", "Videos & Images", homeTabFolderDesc(folderDescOverrides, "videos", "View and manage files"), homeTabFolderColor(folderOverrides, "videos", folderGold)) { onTab(ClientTab.FILES) } } }
            )
            // Documents — show NEW badge using list-based detection
            WorkspaceSquareCard(
                title = homeTabFolderLabel(folderOverrides, "documents", "Documents"),
                description = if (docsAdminLocked) "Locked by studio" else (homeTabFolderDesc(folderDescOverrides, "documents", "Scripts, briefs & notes")),
                fileCount = docCount,
                thumbnails = fCArdDocAllThumbs,
                onClick = remember(docsAdminLocked, newDocFiles, viewModel, onTab) { { if (!docsAdminLocked) { newDocFiles.forEach { viewModel.markFileSeen(it.id) }; onTab(ClientTab.DOCUMENTS) } } },
                modifier = Modifier.weight(1f),
                folderColor = homeTabFolderColor(folderOverrides, "documents", folderGold),
                newCount = if (docsAdminLocked) 0 else docBadgeCount,
                newBadgeLabel = when {
                    newDocFiles.any { it.uploadedBy == currentClientId } -> "File added"
                    else -> null
                },
                isLocked = docsAdminLocked,
                false,
                hasActiveTasks = !docsAdminLocked && unseenDocTasks,
                onLongClick = remember(folderDescOverrides, folderOverrides, onTab) { { folderMenuTarget.value = WorkspaceFolder("documents", "Documents", homeTabFolderDesc(folderDescOverrides, "documents", "Scripts, briefs & notes"), homeTabFolderColor(folderOverrides, "documents", folderGold)) { onTab(ClientTab.DOCUMENTS) } } }
            )
        }

        // ── Custom folders (2-column grid) ──
        if (customFolders.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // Rows of two. Example: 5 folders give rows of 2, 2 and 1.
            customFolders.chunked(2).forEachIndexed { rowIdx, rowItems ->
                if (rowIdx > 0) Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowItems.forEach { folder ->
                        val ov = folderOverrides[folder.id]
                        // An override pair holds the label first and the colour second, and takes
                        // precedence over the folder's own values.
                        val label = ov?.first ?: folder.label
                        val color = ov?.second ?: folder.color
                        // A blank description falls back to "Custom folder" before any override
                        // applies.
                        val desc = homeTabFolderDesc(folderDescOverrides, folder.id, folder.description.ifBlank { "Custom folder" })
                        val folderFiles = filesState.value.filter { effectiveFolder(it) == folder.id }
                        val folderFileCount = folderFiles.size
                        val folderNewFiles = folderFiles.filter { isUnseenFolderFile(seenFileIdsState, it) }
                        val folderNewCount = folderNewFiles.size
                        val folderNewLabel = if (folderNewFiles.any { it.uploadedBy == currentClientId }) "File added" else null
                        // Custom folders have no review-task thumbnail, so all three slots go to
                        // files.
                        val folderThumbs = sortedForFan(folderFiles).map { thumbUrl(it) }.filter { it.isNotEmpty() }.take(3)
                        WorkspaceSquareCard(
                            title = label,
                            description = desc,
                            fileCount = folderFileCount,
                            thumbnails = folderThumbs,
                            onClick = remember(folderNewFiles, viewModel, folder) {
                                {
                                    // Marks the new files seen before opening the folder, so the
                                    // badge clears.
                                    folderNewFiles.forEach { viewModel.markFileSeen(it.id) }
                                    openCustomFolderId.value = folder.id
                                }
                            },
                            modifier = Modifier.weight(1f),
                            folderColor = color,
                            newCount = folderNewCount,
                            newBadgeLabel = folderNewLabel,
                            onLongClick = remember(folder, label, desc, color) {
                                {
                                    folderMenuTarget.value = WorkspaceFolder(folder.id, label, desc, color) {
                                        openCustomFolderId.value = folder.id
                                    }
                                }
                            }
                        )
                    }
                    // Fills the empty slot so a lone card in the last row stays half width.
                    if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }

    companion object {
        /**
         * Uses the stored thumbnail, otherwise a Google Drive thumbnail URL at 200 px width built
         * from driveFileId, otherwise an empty string that callers filter out.
         */
        private fun thumbUrl(f: FileItem): String = f.thumbnailUrl.ifBlank { f.driveFileId.takeIf { it.isNotBlank() }?.let { "https://drive.google.com/thumbnail?id=$it&sz=w200" } ?: "" }

        /**
         * Stricter than isUnseenFolderFile: the uploader must be non-blank, must not be the
         * current user and must not be the literal "client" (case-insensitive).
         */
        private fun isNewFile(
            currentClientId: String,
            seenFileIds: State<Set<String>>,
            f: FileItem
        ): Boolean =
            f.id !in seenFileIds.value &&
                !f.uploadedBy.isBlank() &&
                f.uploadedBy != currentClientId &&
                !f.uploadedBy.equals("client", ignoreCase = true)

        /**
         * Counts the user's own uploads too. Files with a blank uploader never count as new.
         */
        private fun isUnseenFolderFile(seenFileIds: State<Set<String>>, f: FileItem): Boolean =
            f.id !in seenFileIds.value && !f.uploadedBy.isBlank()

        /**
         * && binds tighter than ||, so any one of the four checks is enough. Title matching flags
         * a file whose task title equals any review task's title, whatever its id.
         */
        private fun isInReview(
            reviewTaskIds: Set<String>,
            reviewTaskTitles: Set<String>,
            f: FileItem
        ): Boolean =
            f.requiresApproval && f.approvalStatus == FileApprovalStatus.PENDING ||
                f.deliverableTaskId.isNotBlank() && f.deliverableTaskId in reviewTaskIds ||
                f.reviewFeedbackTaskId.isNotBlank() && f.reviewFeedbackTaskId in reviewTaskIds ||
                f.taskTitle.isNotBlank() && f.taskTitle in reviewTaskTitles

        /**
         * Used only for thumbnail ordering, not for badges.
         */
        private fun needsAttention(
            currentClientId: String,
            seenFileIds: State<Set<String>>,
            reviewTaskIds: Set<String>,
            reviewTaskTitles: Set<String>,
            f: FileItem
        ): Boolean = isNewFile(currentClientId, seenFileIds, f) || isInReview(reviewTaskIds, reviewTaskTitles, f)
    }
}
