/*
 * Shows one image in a full-screen dark dialog and turns it into a new PNG when the user shares,
 * saves or sends it. All view state is remembered inside ImagePreviewSheet: zoom and pan feed a
 * graphicsLayer, brightness feeds a colour matrix, and strokes are collected in box pixels and
 * drawn on an offscreen Canvas. Each outgoing action first awaits exportAnnotated, which decodes
 * the source again, maps the strokes onto the picture's pixels in renderAnnotated and writes a
 * cache file. That file then goes to the share sheet, to MediaStore, to onSendFrame with progress,
 * or to onAnnotationExported as a content Uri.
 */
package com.beldavia.fliport.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.beldavia.fliport.model.AnnotationUploadDest
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.util.FileDownloader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SheetDark fills the dialog and, through FullScreenDialogWindow, its status and navigation bars;
 * SheetBar is the lighter fill of the top and bottom bars.
 */
internal val SheetDark = Color(0xFF111111)
internal val SheetBar = Color(0xFF1C1C1C)
/**
 * On screen this is multiplied by density; in the export it is also divided by the fit scale, so
 * lines keep their on-screen thickness relative to the picture. Eraser strokes are four times as
 * wide in both places.
 */
private const val STROKE_WIDTH_DP = 4f

/**
 * Full-screen dark viewer for an image: double-tap or pinch to zoom, brightness, freehand drawing
 * with an eraser, share to other apps and save to the gallery. With [onSendFrame] (a chat or review
 * feedback upload) or [onAnnotationExported] the picture, drawing included, is sent as a new file.
 */
@Composable
fun ImagePreviewSheet(
    item: FileItem,
    onClose: () -> Unit,
    uri: Uri?,
    isReviewFeedbackMode: Boolean = false,
    onSendFrame: (suspend (File, String, String, (Long, Long) -> Unit) -> Unit)? = null,
    onAnnotationExported: ((Uri, String, AnnotationUploadDest, String) -> Unit)? = null,
    onDismissToInbox: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Zoom, which the pinch handler keeps between 1 and 5, and the pan in pixels; all three are
    // applied only as a graphicsLayer transform.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Pixel size of the decoded image; while it is null or has a zero side, the drawing box fills
    // the whole area instead of taking the picture's shape.
    val intrinsicSize = remember { mutableStateOf<IntSize?>(null) }
    // Size of the drawing box in pixels; renderAnnotated needs it to map strokes back onto the
    // picture.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val showBrightnessSlider = remember { mutableStateOf(false) }
    val brightness = remember { mutableFloatStateOf(1f) }
    val drawMode = remember { mutableStateOf(false) }
    val eraserMode = remember { mutableStateOf(false) }
    val strokeColor = remember { mutableStateOf(orange) }
    // Finished strokes in order, each a colour and its points, so undo drops the newest; an eraser
    // stroke is stored with the eraser colour.
    val strokes = remember { mutableStateOf(listOf<Pair<Color, List<Offset>>>()) }
    // Points of the stroke in progress; the Canvas draws it after the finished ones, in the eraser
    // or the current colour.
    val currentStroke = remember { mutableStateOf(listOf<Offset>()) }
    val shareDescription = remember { mutableStateOf("") }
    // Text of the bottom message; a non-null value both shows it and starts the LaunchedEffect
    // below.
    val saveToastMsg = remember { mutableStateOf<String?>(null) }
    val dest = remember { mutableStateOf(AnnotationUploadDest.FILES) }
    // Upload fraction from 0 to 1 while onSendFrame runs, null otherwise; a non-null value shows
    // the progress bar and disables Send, so a second tap cannot start another upload.
    val sendProgress = remember { mutableStateOf<Float?>(null) }
    // Transparent marks an eraser stroke: the drawing and export code compare colours against it
    // and then clear pixels instead of painting.
    val eraser = Color.Transparent
    // Either callback shows the Send button and the feedback placeholder.
    val canSend = onSendFrame != null || onAnnotationExported != null

    // Keyed on the message, so each new message cancels the running effect and starts a fresh one;
    // the change back to null runs the effect but does nothing.
    LaunchedEffect(saveToastMsg.value) {
        if (saveToastMsg.value != null) clearSaveToastAfterDelay(saveToastMsg)
    }

    // The picture as shown, drawing included, written to a new PNG in the cache.
    suspend fun exportAnnotated(): File = withContext(Dispatchers.IO) {
        // The uri is checked here, so a missing image fails inside each caller's runCatching and
        // does not crash. Each export gets a new timestamped name under cacheDir/annotations.
        // Brightness and zoom are not part of it; only source pixels and strokes are.
        renderAnnotated(context, uri ?: error("Image is not loaded"), strokes.value, eraser, canvasSize.value,
            File(File(context.cacheDir, "annotations"), annotatedName(item)))
    }

    // usePlatformDefaultWidth = false lets the content span the screen, and decorFitsSystemWindows
    // = false lets it run under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Must be called inside the Dialog content, where LocalView's parent gives access to the
        // dialog's window.
        FullScreenDialogWindow(SheetDark)
        Column(Modifier.fillMaxSize().background(SheetDark)) {
            Row(
                Modifier.fillMaxWidth().background(SheetBar).padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Close", tint = Color.White) }
                Text(item.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                IconButton(onClick = { showBrightnessSlider.value = !showBrightnessSlider.value }) {
                    ImagePreviewBrightnessIcon(showBrightnessSlider)
                }
                // Toggling draw mode restarts both pointerInput blocks below, because both are
                // keyed on it.
                IconButton(onClick = { drawMode.value = !drawMode.value }) {
                    Icon(Icons.Default.Edit, "Draw", tint = if (drawMode.value) orange else Color.White)
                }
                IconButton(onClick = {
                    scope.launch {
                        // The export is awaited first, then the file and the typed description go
                        // to shareImageExternally; a failure in either step is reported rather
                        // than thrown.
                        runCatching { shareImageExternally(context, exportAnnotated(), shareDescription) }
                            .onFailure { showExternalShareFailure(context, it) }
                    }
                }) { Icon(Icons.Default.Share, "Share", tint = Color.White) }
                IconButton(onClick = {
                    scope.launch {
                        // Success and failure each set a message in saveToastMsg, which the
                        // overlay at the bottom of the image area shows.
                        runCatching { saveToGallery(context, exportAnnotated()) }
                            .onSuccess { showSavedToGalleryMessage(saveToastMsg) }
                            .onFailure { showSaveFailedMessage(it, saveToastMsg) }
                    }
                }) { Icon(Icons.Default.Download, "Save to gallery", tint = Color.White) }
            }
            if (showBrightnessSlider.value) {
                // The value scales red, green and blue, from 0.4 to 1.6; exactly 1 removes the
                // colour filter.
                Slider(
                    value = brightness.floatValue, onValueChange = { brightness.floatValue = it },
                    valueRange = 0.4f..1.6f, modifier = Modifier.padding(horizontal = 16.dp),
                    colors = SliderDefaults.colors(thumbColor = orange, activeTrackColor = orange),
                )
            }
            if (drawMode.value) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Five pen colours; picking one also leaves eraser mode, and the white ring
                    // marks the active colour only while the eraser is off.
                    listOf(orange, Color.Red, Color.White, Color(0xFF2E7D32), Color(0xFF1E88E5)).forEach { c ->
                        Box(
                            Modifier.size(26.dp).background(c, CircleShape)
                                .border(2.dp, if (!eraserMode.value && strokeColor.value == c) Color.White else Color.Transparent, CircleShape)
                                .clickable { strokeColor.value = c; eraserMode.value = false },
                        )
                    }
                    FilterChip(
                        selected = eraserMode.value, onClick = { eraserMode.value = !eraserMode.value },
                        label = { Text("Eraser") }, colors = darkChipColors(),
                    )
                    // Undo removes the newest finished stroke, eraser strokes included; on an
                    // empty list dropLast returns an empty list, so nothing changes.
                    IconButton(onClick = { strokes.value = strokes.value.dropLast(1) }) {
                        Icon(Icons.AutoMirrored.Filled.Undo, "Undo", tint = Color.White)
                    }
                    IconButton(onClick = { strokes.value = emptyList() }) {
                        Icon(Icons.Default.DeleteOutline, "Clear drawing", tint = Color.White)
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val size = intrinsicSize.value
                // Aspect ratio from the decoded size, e.g. 4000×3000 gives 1.33, so the box takes
                // the picture's shape; with no size yet or a zero side, the box fills the area.
                val ratio = if (size != null && size.width > 0 && size.height > 0) size.width.toFloat() / size.height else null
                Box(
                    (if (ratio != null) Modifier.fillMaxWidth().aspectRatio(ratio) else Modifier.fillMaxSize())
                        .graphicsLayer {
                            // The transform only affects drawing; layout size, onSizeChanged and
                            // the pointer positions below stay in unscaled box pixels, the space
                            // renderAnnotated maps from.
                            scaleX = scale.floatValue; scaleY = scale.floatValue
                            translationX = offsetX.floatValue; translationY = offsetY.floatValue
                        }
                        .onSizeChanged { canvasSize.value = it }
                        .pointerInput(drawMode.value) {
                            // In draw mode touches go to the stroke collector with the shared
                            // stroke state, otherwise to the tap handler with the zoom and pan
                            // state.
                            if (drawMode.value) {
                                imagePreviewDrawGestures(currentStroke, eraser, eraserMode, strokeColor, strokes)
                            } else {
                                imagePreviewTapGestures(scale, offsetX, offsetY)
                            }
                        }
                        .pointerInput(drawMode.value) {
                            // Pinch and pan are added only outside draw mode; in draw mode this
                            // block returns at once.
                            if (!drawMode.value) {
                                // Zoom is clamped to 1..5, e.g. 4 × a 1.5 pinch gives 6 and is
                                // kept at 5; pan simply accumulates.
                                detectTransformGestures { _, pan, zoom, _ ->
                                    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                                    offsetX.floatValue += pan.x; offsetY.floatValue += pan.y
                                }
                            }
                        },
                ) {
                    // Built once per uri, so recompositions from brightness or stroke changes do
                    // not restart the load; intrinsicSize is handed to the listener and is
                    // assigned nowhere else here.
                    val request = remember(uri) {
                        ImageRequest.Builder(context).data(uri).listener(ImagePreviewIntrinsicSizeListener(intrinsicSize)).build()
                    }
                    val b = brightness.floatValue
                    // setToScale multiplies red, green and blue by b and keeps alpha, e.g. at 1.6
                    // a channel of 100 becomes 160.
                    AsyncImage(
                        model = request, contentDescription = item.name, contentScale = ContentScale.Fit,
                        colorFilter = if (b == 1f) null else ColorFilter.colorMatrix(ColorMatrix().apply { setToScale(b, b, b, 1f) }),
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Offscreen, so eraser strokes clear the drawing beneath them, not the picture.
                    Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
                        // 4dp in pixels, e.g. 12 px at density 3, with eraser strokes 48 px; the
                        // stroke in progress is appended last, so it draws on top.
                        val width = STROKE_WIDTH_DP * density
                        (strokes.value + ((if (eraserMode.value) eraser else strokeColor.value) to currentStroke.value)).forEach { (c, pts) ->
                            if (pts.size > 1) {
                                // Only strokes with at least two points get a path, so a single
                                // tap draws nothing.
                                val path = Path().apply { moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) } }
                                // An eraser stroke draws with Clear blending, which zeroes the
                                // offscreen layer under it whatever its colour; the picture below
                                // is not touched.
                                drawPath(path, if (c == eraser) Color.Black else c,
                                    style = Stroke(if (c == eraser) width * 4 else width, cap = StrokeCap.Round, join = StrokeJoin.Round),
                                    blendMode = if (c == eraser) BlendMode.Clear else BlendMode.SrcOver)
                            }
                        }
                    }
                }
                saveToastMsg.value?.let { msg ->
                    Text(msg, color = Color.White, fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
                            .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(20.dp))
                            .padding(horizontal = 16.dp, vertical = 8.dp))
                }
            }
            sendProgress.value?.let { p ->
                LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth(), color = orange)
            }
            Column(Modifier.fillMaxWidth().background(SheetBar).padding(12.dp)) {
                // The chips appear only when onAnnotationExported is the sole callback, because
                // the Send handler uses onSendFrame first and it ignores dest.
                if (onAnnotationExported != null && onSendFrame == null) AnnotationDestRow(dest)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(
                        value = shareDescription.value, onValueChange = { shareDescription.value = it },
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        modifier = Modifier.weight(1f).padding(8.dp),
                        decorationBox = { inner ->
                            if (canSend) ImagePreviewFeedbackPlaceholder(isReviewFeedbackMode, shareDescription, inner)
                            else ImagePreviewMessagePlaceholder(shareDescription, inner)
                        },
                    )
                    if (canSend) {
                        // Disabled while the image uri is null or an upload is running.
                        Button(
                            enabled = uri != null && sendProgress.value == null,
                            colors = ButtonDefaults.buttonColors(containerColor = orange),
                            onClick = {
                                scope.launch {
                                    // If the export fails, the failure is shown and the send
                                    // stops, so nothing is uploaded without a file.
                                    val out = runCatching { exportAnnotated() }
                                        .onFailure { showCaptureFailedToast(context, it) }.getOrNull() ?: return@launch
                                    val desc = shareDescription.value.trim()
                                    if (onSendFrame != null) {
                                        // Starting at 0 shows the bar and disables the button
                                        // before the first progress callback.
                                        sendProgress.value = 0f
                                        runCatching {
                                            // Progress is done divided by total, e.g. 256 of 1024
                                            // gives 0.25; a total of 0 or less leaves the last
                                            // value.
                                            onSendFrame(out, out.name, desc) { done, total ->
                                                if (total > 0) sendProgress.value = done.toFloat() / total
                                            }
                                        }.onSuccess {
                                            // The sheet is dismissed only after a successful
                                            // upload; a failure keeps it open with the drawing.
                                            dismissOnSend(isReviewFeedbackMode, onSendFrame, onClose, onDismissToInbox)
                                        }.onFailure {
                                            if (isReviewFeedbackMode) showFeedbackError(context, it) else showUploadFailedToast(context, it)
                                        }
                                        // Reset after success or failure, since runCatching keeps
                                        // exceptions from skipping it, so the button is enabled
                                        // again.
                                        sendProgress.value = null
                                    } else if (onAnnotationExported != null) {
                                        // The callback gets a content Uri for the cache file, its
                                        // name, the chosen destination and the description; it is
                                        // not a suspend function, so this path shows no progress.
                                        onAnnotationExported(FileDownloader.contentUri(context, out), out.name, dest.value, desc)
                                        // The inbox callback is passed only when the destination
                                        // is INBOX; for FILES and DASHBOARD it is null.
                                        dismissOnSend(isReviewFeedbackMode, null, onClose,
                                            onDismissToInbox.takeIf { dest.value == AnnotationUploadDest.INBOX })
                                    }
                                }
                            },
                        ) { Text(if (isReviewFeedbackMode) "Send feedback" else "Send") }
                    }
                }
            }
        }
    }
}

/** Where an exported frame goes: the client's files, the studio inbox or the dashboard. */
@Composable
internal fun AnnotationDestRow(dest: MutableState<AnnotationUploadDest>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The selected chip follows dest, and a tap writes straight into the caller's state.
        listOf(AnnotationUploadDest.FILES to "Files", AnnotationUploadDest.INBOX to "Inbox", AnnotationUploadDest.DASHBOARD to "Dashboard")
            .forEach { (d, label) ->
                FilterChip(selected = dest.value == d, onClick = { dest.value = d }, label = { Text(label) }, colors = darkChipColors())
            }
    }
}

/**
 * White labels on the dark bars and an orange fill when selected, shared by the eraser and
 * destination chips.
 */
@Composable
private fun darkChipColors() = FilterChipDefaults.filterChipColors(
    labelColor = Color.White, selectedContainerColor = orange, selectedLabelColor = Color.White,
)

/**
 * Drops the last extension and adds a millisecond timestamp: "beach.jpg" becomes
 * "beach_annotated_" plus the current time plus ".png". A name such as ".jpg" leaves nothing
 * before the dot and uses "image".
 */
private fun annotatedName(item: FileItem) =
    item.name.substringBeforeLast('.').ifBlank { "image" } + "_annotated_" + System.currentTimeMillis() + ".png"

/** Writes [bitmap] as a PNG to [out], creating its folder. */
internal fun writePng(bitmap: Bitmap, out: File): File {
    // The mkdirs result is ignored; if the folder cannot be made, opening the stream throws.
    out.parentFile?.mkdirs()
    // PNG is lossless, so the encoder ignores the quality value of 100.
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}

// Strokes are in canvas pixels, where the picture is fitted and centred; they are mapped onto the
// picture's own pixels.
private fun renderAnnotated(
    context: Context,
    uri: Uri,
    strokes: List<Pair<Color, List<Offset>>>,
    eraser: Color,
    canvasSize: IntSize,
    out: File,
): File {
    // Decoded again from the uri rather than taken from the screen, so the export keeps the full
    // source resolution; a stream that cannot be opened or decoded ends in an error.
    val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: error("Could not read the image")
    // A mutable ARGB_8888 copy, because a decoded bitmap can be immutable and a Canvas needs a
    // mutable target.
    val result = source.copy(Bitmap.Config.ARGB_8888, true)
    // With no strokes, or before the box has been measured, the picture is written unchanged.
    if (strokes.isNotEmpty() && canvasSize.width > 0) {
        // The same scale ContentScale.Fit uses, the smaller ratio: a 1080×1500 box and a 4000×3000
        // picture give min(0.27, 0.5) = 0.27.
        val fit = minOf(canvasSize.width.toFloat() / result.width, canvasSize.height.toFloat() / result.height)
        // Letterbox offsets for that example: dx = (1080 − 1080)/2 = 0 and dy = (1500 − 810)/2 =
        // 345.
        val dx = (canvasSize.width - result.width * fit) / 2
        val dy = (canvasSize.height - result.height * fit) / 2
        // Strokes go on a separate transparent layer first, so an eraser clears only earlier
        // strokes, as on the offscreen Canvas.
        val overlay = Bitmap.createBitmap(result.width, result.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(overlay)
        // On-screen width in picture pixels, e.g. 4 × 3 ÷ 0.27 ≈ 44 px.
        val width = STROKE_WIDTH_DP * context.resources.displayMetrics.density / fit
        strokes.forEach { (c, pts) ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
                color = c.toArgb(); strokeWidth = if (c == eraser) width * 4 else width
                // CLEAR zeroes the overlay's pixels along the eraser path, whatever the paint
                // colour.
                if (c == eraser) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            val path = android.graphics.Path()
            // Each point is mapped back by removing the offset and dividing by fit, e.g. y 750 →
            // (750 − 345)/0.27 = 1500, the picture's middle row.
            path.moveTo((pts[0].x - dx) / fit, (pts[0].y - dy) / fit)
            pts.drop(1).forEach { path.lineTo((it.x - dx) / fit, (it.y - dy) / fit) }
            canvas.drawPath(path, paint)
        }
        // The finished overlay is laid over the picture with normal blending.
        android.graphics.Canvas(result).drawBitmap(overlay, 0f, 0f, null)
    }
    return writePng(result, out)
}

private suspend fun saveToGallery(context: Context, file: File): Uri = withContext(Dispatchers.IO) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH is only accepted from Android 10 (Q); on older versions MediaStore uses
        // its default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Fliport")
        }
    }
    // insert returns null when MediaStore cannot create the entry, which is turned into an error.
    val target = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: error("Could not create ${file.name} in the gallery")
    // Copies the cache PNG byte for byte into the new gallery entry.
    context.contentResolver.openOutputStream(target)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
    target
}
