/*
 * Small building blocks for the client dashboard: route names, stat and shortcut tiles, file-kind
 * icons, a project status chip, the next-invoice card and the resubmit label. clientFileAction and
 * handleManualClose act instead of draw. clientFileAction downloads a Drive file through
 * FileDownloader and hands it to whichever app opens its type, and shows any failure as a toast.
 * handleManualClose decides whether closing the payment page must warn first or may cancel the
 * Lenco payment right away. None of these pieces share state; each gets what it shows and the
 * callbacks it runs as parameters.
 */
package com.beldavia.fliport.ui.client

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.ui.components.isImageFile
import com.beldavia.fliport.ui.components.isPdfFile
import com.beldavia.fliport.ui.components.isVideoFile
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success
import com.beldavia.fliport.ui.theme.statusSent
import com.beldavia.fliport.ui.theme.warning
import com.beldavia.fliport.util.FileDownloader
import com.beldavia.fliport.util.LencoPaymentService
import com.beldavia.fliport.viewmodel.ClientViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The dashboard's destinations. */
sealed class Screen(val route: String) {
    object ClientReview : Screen("client_review")
    object ClientProjects : Screen("client_projects")
    object ClientQuotes : Screen("client_quotes")
    object ClientInbox : Screen("client_inbox")
    object ClientApproved : Screen("client_approved")
}

/** A number over its label; tapping it opens what it counts. */
@Composable
fun StatCell(value: String, label: String, color: Color, labelColor: Color = inkMute, onClick: () -> Unit) {
    // clickable comes before padding, so the 8 dp of padding sits inside the touch area and makes
    // the target larger.
    Column(
        Modifier.clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        // Centred with a fixed 14 sp line height, so a label that wraps to two lines stays compact
        // and centred under the number.
        Text(label, color = labelColor, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
    }
}

@Composable
fun HairlineDivider(modifier: Modifier = Modifier) {
    // A half-dp line in the theme's border colour, for separating list rows.
    HorizontalDivider(modifier = modifier, thickness = 0.5.dp, color = border)
}

/** A small spaced-out section title; [alpha] fades it. */
@Composable
fun SectionHeader(text: String, alpha: Float) {
    Text(
        text, color = inkMute.copy(alpha = alpha), fontSize = 11.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp, modifier = Modifier.padding(vertical = 4.dp),
    )
}

/** A shortcut button with an icon, and a count badge when [badge] is above 0. */
@Composable
fun QuickAction(label: String, icon: ImageVector, color: Color, modifier: Modifier, badge: Int = 0, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(12.dp)) {
        // The badge slot is always present but draws a Badge only for a count above 0, so 0 or a
        // negative count shows nothing.
        BadgedBox(badge = { if (badge > 0) Badge(containerColor = color) { Text(badge.toString()) } }) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        }
        Spacer(Modifier.width(6.dp))
        Text(label, color = ink, fontSize = 12.sp)
    }
}

/** Calls [onPress] on a long press; a tap does nothing. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.longPressClick(onPress: () -> Unit): Modifier = composed {
    // combinedClickable needs an onClick. The empty lambda makes a tap a no-op while the element
    // still counts as clickable.
    combinedClickable(onClick = {}, onLongClick = onPress)
}

/** The icon of the file's kind: image, video, PDF, other document. */
@Composable
fun FileKindIcon(file: FileItem, modifier: Modifier) {
    // Order matters: image, video and PDF are checked first. Any other non-blank extension gets
    // the document icon, and a blank extension gets the generic file icon.
    val (icon, tint) = when {
        isImageFile(file.ext) -> Icons.Default.Image to statusSent
        isVideoFile(file.ext) -> Icons.Default.Movie to orange
        isPdfFile(file.ext) -> Icons.Default.PictureAsPdf to Color(0xFFD32F2F)
        file.ext.isNotBlank() -> Icons.Default.Description to inkDim
        else -> Icons.Default.InsertDriveFile to inkDim
    }
    Icon(icon, contentDescription = null, tint = tint, modifier = modifier)
}

/** A coloured chip naming the project's status, to draw where it is invoked. */
fun projectStatusBadge(status: ProjectStatus): @Composable () -> Unit = {
    val (label, color) = when (status) {
        // The when is an expression with no else, so a new ProjectStatus value will not compile
        // until it gets a label and colour here.
        ProjectStatus.ACTIVE -> "Active" to orange
        ProjectStatus.REVIEW -> "In review" to statusSent
        ProjectStatus.ON_HOLD -> "On hold" to warning
        ProjectStatus.COMPLETED -> "Completed" to success
    }
    Surface(color = color.copy(alpha = 0.15f), shape = RoundedCornerShape(20.dp)) {
        // The chip is filled with the status colour at 15% opacity, and the label uses the same
        // colour at full strength.
        Text(
            label, color = color, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/** Downloads a file from the dashboard and opens it in the app that handles its type. */
suspend fun clientFileAction(context: Context, viewModel: ClientViewModel, file: FileItem) {
    // One runCatching covers both the download and the open, so a failure in either step shows a
    // long toast naming the file and the error message. Success shows nothing.
    runCatching {
        // Downloads through the view model's drive using the file's Drive id and extension; the
        // returned local file is what gets opened.
        val local = FileDownloader.download(context, viewModel.drive, file.driveFileId, file.ext)
        FileDownloader.openFile(context, local, file.ext)
    }.onFailure { Toast.makeText(context, "Could not open ${file.name}: ${it.message}", Toast.LENGTH_LONG).show() }
}

/** Where a feedback file's preview comes from: its thumbnail, else Drive's, else none. */
fun feedbackPreviewUrl(file: FileItem): String? =
    file.thumbnailUrl.ifBlank { file.deliverableThumbUrl() }.takeIf { it.isNotBlank() }

/** The label of the resubmit button, with a spinner while the upload runs. */
@Composable
fun RowScope.ResubmitButtonContent(isUploading: Boolean) {
    // While uploading, a 14 dp black spinner and "Sending…" replace the label. Callers switch it
    // through isUploading.
    if (isUploading) {
        CircularProgressIndicator(Modifier.size(14.dp), color = Color.Black, strokeWidth = 2.dp)
        Spacer(Modifier.width(6.dp))
        Text("Sending…", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    } else {
        Text("Resubmit", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** What is still owed: the balance, of the total quoted and paid so far, as an invoice to get or view. */
@Composable
fun NextInvoiceCard(
    amountRemaining: Double,
    totalQuoted: Double,
    amountPaid: Double,
    onDownloadNextInvoice: () -> Unit,
    onViewNextInvoice: () -> Unit,
) {
    // A dark card with a fixed colour that does not follow the theme's page background.
    Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFF1A1A1A), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("NEXT INVOICE", color = orange, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // "%,.2f" groups thousands and keeps two decimals in the default locale. For example,
            // 1234.5 shows as K1,234.50 under an English locale.
            Text("K${"%,.2f".format(amountRemaining)}", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            // Paid and total come from the caller as given; nothing here checks that they add up
            // to amountRemaining.
            Text(
                "Paid K${"%,.2f".format(amountPaid)} of K${"%,.2f".format(totalQuoted)}",
                color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both buttons take weight 1f, so they split the row evenly whatever their labels.
                Button(
                    onClick = onViewNextInvoice, modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                ) { Text("View") }
                OutlinedButton(onClick = onDownloadNextInvoice, modifier = Modifier.weight(1f)) { Text("Download", color = Color.White) }
            }
        }
    }
}

/**
 * Closing the payment page: once it has loaded and the payment is not settled, ask first;
 * otherwise cancel the payment with Lenco and close.
 */
fun handleManualClose(
    pageLoaded: MutableState<Boolean>,
    paymentHandled: MutableState<Boolean>,
    showCancelWarning: MutableState<Boolean>,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    secretKey: String,
    reference: String,
) {
    // Page loaded and payment not yet handled: only the warning flag is set, and nothing is
    // cancelled or dismissed, so the caller must act on showCancelWarning. Page not loaded, or
    // payment already handled: the cancel is launched in scope and onDismiss runs at once, without
    // waiting for Lenco's reply.
    if (pageLoaded.value && !paymentHandled.value) {
        showCancelWarning.value = true
    } else {
        scope.launch { LencoPaymentService.cancel(secretKey, reference) }
        onDismiss()
    }
}
