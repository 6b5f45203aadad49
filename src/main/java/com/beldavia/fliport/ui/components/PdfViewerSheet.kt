/*
 * Shows a local PDF in a full-screen dark dialog. One PdfRenderer is opened per file and kept
 * while the file stays the same. It is closed when the file changes or the dialog leaves
 * composition. The top bar shows the name and the page at the top of the list. The body is a lazy
 * list in which each PdfPage renders its own page to a bitmap on the IO dispatcher. A Mutex shared
 * by all pages of the file makes those renders run one after another. If opening failed, an error
 * message replaces the list.
 */
package com.beldavia.fliport.ui.components

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.theme.orange
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Full-screen dark viewer that renders a local PDF page by page with Android's PdfRenderer. */
@Composable
fun PdfViewerSheet(item: FileItem, file: File, onClose: () -> Unit) {
    // runCatching keeps any exception from opening the file as a failed Result instead of a crash;
    // the body then shows its message and pageCount falls back to 0.
    val renderer = remember(file) {
        runCatching { PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) }
    }
    // PdfRenderer opens one page at a time, so pages render one after another.
    val lock = remember(file) { Mutex() }
    // Keyed on renderer, so the old renderer is closed when the file changes and the current one
    // when the dialog leaves; a failed Result has nothing to close.
    DisposableEffect(renderer) { onDispose { renderer.getOrNull()?.close() } }
    val pageCount = renderer.getOrNull()?.pageCount ?: 0
    val listState = rememberLazyListState()

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FullScreenDialogWindow(SheetDark)
        Column(Modifier.fillMaxSize().background(SheetDark)) {
            Row(
                Modifier.fillMaxWidth().background(SheetBar).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close", tint = Color.White) }
                Text(item.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (pageCount > 0) {
                    // firstVisibleItemIndex is zero-based, hence the +1: with the fourth row at
                    // the top of a 10-page file this reads "Page 4 of 10".
                    Text("Page ${listState.firstVisibleItemIndex + 1} of $pageCount", color = orange, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 12.dp))
                }
            }
            val pdf = renderer.getOrNull()
            if (pdf == null) {
                Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center) {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = Color.White.copy(alpha = 0.5f), modifier = Modifier.size(48.dp))
                    Text("Couldn't open this PDF", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // The exception's message may be null, in which case this line is left empty.
                    Text(renderer.exceptionOrNull()?.message.orEmpty(), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                }
            } else {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // Pages are rendered at the list's inner width in pixels: the full width minus
                    // 12dp of content padding on each side. At 360dp and density 3 that is 336dp,
                    // i.e. 1008px. coerceAtLeast(1) keeps createBitmap from getting a zero or
                    // negative width.
                    val widthPx = with(LocalDensity.current) { (maxWidth - 24.dp).roundToPx() }.coerceAtLeast(1)
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Only rows near the viewport are composed, so pages are rendered as they
                        // scroll into view rather than all at open.
                        items(pageCount) { index -> PdfPage(pdf, lock, index, widthPx) }
                    }
                }
            }
        }
    }
}

/**
 * Renders one page and shows it at full row width. The state starts as null, meaning loading, then
 * holds the bitmap or the failure. produceState restarts the render if pdf, index or widthPx
 * change, for example after a rotation.
 */
@Composable
private fun PdfPage(pdf: PdfRenderer, lock: Mutex, index: Int, widthPx: Int) {
    val page by produceState<Result<Bitmap>?>(null, pdf, index, widthPx) {
        value = withContext(Dispatchers.IO) {
            // A renderer allows one open page at a time, so every render holds the shared lock
            // until use has closed its page; without it, two rows rendering at once would fail.
            lock.withLock {
                runCatching {
                    // The height keeps the page's proportions. A 612x792 page at widthPx 1008
                    // gives 1008*792/612 = 1304px. The product is taken in Long to avoid Int
                    // overflow, and both the divisor and the result are held to at least 1.
                    pdf.openPage(index).use { p ->
                        val height = (widthPx.toLong() * p.height / p.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                        Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888).also {
                            // render draws only the page content onto the bitmap, so it is filled
                            // white first; otherwise unpainted areas would stay transparent and
                            // show the dark sheet.
                            it.eraseColor(android.graphics.Color.WHITE)
                            p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                }
            }
        }
    }
    val bmp = page?.getOrNull()
    if (bmp != null) {
        // The image uses the bitmap's own aspect ratio, so it scales to the row width and keeps
        // the page shape.
        Image(bmp.asImageBitmap(), "Page ${index + 1}", modifier = Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height))
    } else {
        // While loading or after a failure the row takes a fixed portrait ratio of 1 to 1.414, so
        // the list has a height before the real page size is known.
        Box(Modifier.fillMaxWidth().aspectRatio(1f / 1.414f).background(Color.White.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
            // page is null only until the render finishes; a failed Result replaces the spinner
            // with a per-page message.
            if (page == null) CircularProgressIndicator(color = orange)
            else Text("Page ${index + 1} couldn't be shown", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        }
    }
}
