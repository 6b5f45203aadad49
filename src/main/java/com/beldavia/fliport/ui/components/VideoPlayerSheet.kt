/*
 * Plays a video in a full-screen dark dialog using two ExoPlayers on the same source. One is
 * watched; the other is muted and seeks with the time bar to preview the frame under a drag.
 * Capture records the watched position, plays a shutter click and calls captureVideoFrame on the
 * IO dispatcher. The captured bitmap then sits in a bottom strip, where it can be discarded,
 * annotated or uploaded. A sender upload is awaited with a progress bar; otherwise onExportFrame
 * gets a content Uri and the chosen destination. Disposable effects release the players, listeners
 * and shutter sound and reset orientation when the sheet leaves.
 */
package com.beldavia.fliport.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.MediaActionSound
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import com.beldavia.fliport.model.AnnotationUploadDest
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.util.FileDownloader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Full-screen dark player for a video, from [localFile] or streamed from [downloadUrl]. It loops,
 * turns to landscape, and captures the current frame (with the shutter sound). A frame is uploaded
 * as it is through [onExportFrame], or drawn on and sent through [onAnnotationExported]; with
 * [reviewFeedbackHandler] (review feedback) or [onSendFrame] (the studio chat) both go through
 * that upload instead.
 */
@Composable
fun VideoPlayerSheet(
    file: FileItem,
    onDismiss: () -> Unit,
    localFile: File? = null,
    downloadUrl: String? = null,
    onExportFrame: ((Uri, String, AnnotationUploadDest) -> Unit)? = null,
    onAnnotationExported: ((Uri, String, AnnotationUploadDest, String) -> Unit)? = null,
    onSendFrame: (suspend (File, String, String, (Long, Long) -> Unit) -> Unit)? = null,
    reviewFeedbackHandler: (suspend (File, String, String, (Long, Long) -> Unit) -> Unit)? = null,
    onDismissToInbox: (() -> Unit)? = null,
    onSubmitForReview: (() -> Unit)? = null,
    onExit: (() -> Unit)? = null,
    onRetry: ((fileId: String, name: String, ext: String, url: String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // findActivity unwraps ContextWrapper layers to reach the Activity needed for orientation
    // changes; when it returns null, the orientation button only flips its own state.
    val activity = remember(context) { context.findActivity() }
    // A local file takes precedence over the URL. With neither, source is null, both players get
    // no media item and the capture button stays disabled.
    val source = localFile?.let { Uri.fromFile(it) } ?: downloadUrl?.let { Uri.parse(it) }
    // Feedback mode is set only by reviewFeedbackHandler, and that handler takes precedence over
    // onSendFrame as the sender used by Upload and by the annotation sheet.
    val isReviewFeedbackMode = reviewFeedbackHandler != null
    val sender = reviewFeedbackHandler ?: onSendFrame
    // The same dismiss lambda serves the close button and the dialog's own dismiss request, so
    // both leave the same way.
    val dismiss = { dismissSheet(reviewFeedbackHandler, onDismiss, onDismissToInbox) }

    // These three are keyed on source, so a new video starts again as not ready with no error; the
    // states below keep their values across a source change.
    val isStreamReady = remember(source) { mutableStateOf(false) }
    val isThumbnailReady = remember(source) { mutableStateOf(false) }
    val streamError = remember(source) { mutableStateOf<String?>(null) }
    val scrubPosMs = remember { mutableStateOf<Long?>(null) }
    val loopEnabled = remember { mutableStateOf(false) }
    val isLandscape = remember { mutableStateOf(false) }
    val isCapturing = remember { mutableStateOf(false) }
    val showFlash = remember { mutableStateOf(false) }
    val capturedFrame = remember { mutableStateOf<Bitmap?>(null) }
    // Holds the position of the last capture, taken from the watched player; it is used for both
    // the frame grab and the file name.
    val framePosMs = remember { mutableStateOf(0L) }
    val annotateFrame = remember { mutableStateOf<File?>(null) }
    val dest = remember { mutableStateOf(AnnotationUploadDest.FILES) }
    val uploadProgress = remember { mutableStateOf<Float?>(null) }

    // The stream player is the one watched; the muted thumbnail player follows the seek bar while
    // it is dragged, to preview the frame there.
    val streamPlayer = remember(source) {
        // Keyed on source, so a new source builds a fresh player while the old one is handled by
        // the dispose effect keyed on it; playWhenReady starts playback as soon as it is prepared.
        ExoPlayer.Builder(context).build().apply {
            source?.let { setMediaItem(MediaItem.fromUri(it)) }
            playWhenReady = true
            prepare()
        }
    }
    val thumbnailPlayer = remember(source) {
        ExoPlayer.Builder(context).build().apply {
            source?.let { setMediaItem(MediaItem.fromUri(it)) }
            // Volume 0 and playWhenReady false keep this player silent and still; it only moves
            // when the scrub listener seeks it.
            volume = 0f
            playWhenReady = false
            prepare()
        }
    }
    // Each effect is keyed on its player, so its onDispose (from the named helper) runs when
    // source builds a new player or the sheet leaves.
    DisposableEffect(streamPlayer) { ReleaseStreamPlayerOnDispose(streamPlayer) }
    DisposableEffect(thumbnailPlayer) { ReleaseThumbnailPlayerOnDispose(thumbnailPlayer) }
    DisposableEffect(streamPlayer) {
        // Reaching the ready state also clears any earlier error, so a Retry that works hides the
        // error panel.
        val listener = StreamPlayerReadyListener(onReady = { streamError.value = null }, isReady = isStreamReady)
        streamPlayer.addListener(listener)
        RemoveStreamListenerOnDispose(streamPlayer, listener)
    }
    DisposableEffect(thumbnailPlayer) {
        // The thumbnail player only needs its ready flag, which gates showing the scrub preview.
        val listener = ThumbnailPlayerReadyListener(onReady = {}, isReady = isThumbnailReady)
        thumbnailPlayer.addListener(listener)
        RemoveThumbnailListenerOnDispose(thumbnailPlayer, listener)
    }
    DisposableEffect(streamPlayer) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Any playback error sets this, which replaces the spinner with the error panel
                // and its Retry button; a null message becomes "Playback failed".
                streamError.value = error.message ?: "Playback failed"
            }
        }
        streamPlayer.addListener(listener)
        RemovePlayerListenerOnDispose(streamPlayer, listener)
    }
    // Relaunches each time the toggle changes and applies single-item repeat to the watched player
    // only.
    LaunchedEffect(streamPlayer, loopEnabled.value) {
        streamPlayer.repeatMode = if (loopEnabled.value) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }
    // Keyed on activity, so the onDispose from ResetOrientationOnDispose runs when the sheet
    // leaves and the toggle's orientation is not left on the activity.
    DisposableEffect(activity) { ResetOrientationOnDispose(activity) }
    val shutterSound = remember { MediaActionSound() }
    DisposableEffect(shutterSound) { ReleaseShutterSoundOnDispose(shutterSound) }

    // Builds the PNG name from the file's base name and the capture time. "clip.mp4" captured at
    // 125000ms gives 125s, 2m 5s, so the name is "clip_frame_02m05s.png". A name with nothing
    // before its last dot, such as ".mp4", uses "video".
    val frameName = {
        val s = framePosMs.value / 1000
        file.name.substringBeforeLast('.').ifBlank { "video" } + "_frame_%02dm%02ds.png".format(s / 60, s % 60)
    }
    // Writes the current captured frame into cache/frames on each call, so Annotate and Upload
    // each write it again under the same name. A write failure shows a toast and returns null,
    // which stops either action.
    val frameFile = {
        capturedFrame.value?.let { bmp ->
            runCatching { writePng(bmp, File(File(context.cacheDir, "frames"), frameName())) }
                .onFailure { showCaptureFailedToast(context, it) }.getOrNull()
        }
    }

    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FullScreenDialogWindow(SheetDark)
        Column(Modifier.fillMaxSize().background(SheetDark)) {
            Row(
                Modifier.fillMaxWidth().background(SheetBar).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow appears only with onExit, and it calls onExit rather than
                // dismiss.
                if (onExit != null) {
                    IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Exit", tint = Color.White) }
                }
                Text(file.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 12.dp))
                IconButton(onClick = { loopEnabled.value = !loopEnabled.value }) { LoopToggleIcon(loopEnabled) }
                // The state flips even without an activity; with one, SENSOR_LANDSCAPE lets either
                // landscape side follow the sensor, while the other choice fixes portrait.
                IconButton(onClick = {
                    isLandscape.value = !isLandscape.value
                    activity?.requestedOrientation = if (isLandscape.value) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }) { OrientationToggleIcon(isLandscape) }
                // Disabled while a capture is running and when there is no source, so captures
                // never overlap. The position is read here on the main thread before the IO work,
                // because an ExoPlayer must be accessed from its own application thread.
                IconButton(
                    enabled = !isCapturing.value && source != null,
                    onClick = {
                        isCapturing.value = true
                        framePosMs.value = streamPlayer.currentPosition
                        shutterSound.play(MediaActionSound.SHUTTER_CLICK)
                        scope.launch(Dispatchers.IO) {
                            captureVideoFrame(localFile, downloadUrl, framePosMs.value, showFlash, capturedFrame, context, isCapturing)
                        }
                    },
                ) { Icon(Icons.Default.CameraAlt, "Capture frame", tint = Color.White) }
                IconButton(onClick = dismiss) { Icon(Icons.Default.Close, "Close", tint = Color.White) }
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The factory runs once per view, so the scrub listener is attached only then;
                // update keeps the view pointed at the current stream player.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            player = streamPlayer
                            useController = true
                            // The controller's time bar is looked up by its media3 id; if the
                            // layout has none, the preview is simply never wired.
                            findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.addListener(object : TimeBar.OnScrubListener {
                                // Start is treated as a move, so the preview seeks from the first
                                // touch.
                                override fun onScrubStart(timeBar: TimeBar, position: Long) = onScrubMove(timeBar, position)
                                override fun onScrubMove(timeBar: TimeBar, position: Long) {
                                    scrubPosMs.value = position
                                    thumbnailPlayer.seekTo(position)
                                }
                                override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                                    // Clearing the position hides the preview; the controller
                                    // seeks the watched player on its own.
                                    scrubPosMs.value = null
                                }
                            })
                        }
                    },
                    update = { it.player = streamPlayer },
                    modifier = Modifier.fillMaxSize(),
                )
                // The preview shows only during a drag and once the thumbnail player is ready, as
                // a 160x90dp view near the bottom of the video area.
                if (scrubPosMs.value != null && isThumbnailReady.value) {
                    AndroidView(
                        factory = { ctx -> PlayerView(ctx).apply { player = thumbnailPlayer; useController = false } },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp).size(160.dp, 90.dp),
                    )
                }
                // An error takes priority over the loading spinner, since a failed player may
                // never become ready.
                if (streamError.value != null) {
                    Column(Modifier.background(SheetDark).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Couldn't play this video", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(streamError.value.orEmpty(), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                        // Retry clears the error, hands the file's id, name, extension and URL to
                        // onRetry if given, then prepares the same player again, so a new failure
                        // shows the panel again.
                        TextButton(onClick = {
                            streamError.value = null
                            onRetry?.invoke(file.driveFileId, file.name, file.ext, downloadUrl.orEmpty())
                            streamPlayer.prepare()
                        }) { Text("Retry", color = orange) }
                    }
                } else if (!isStreamReady.value) {
                    CircularProgressIndicator(color = orange)
                }
                // The overlay is drawn last in the Box, so it covers the video and any panel while
                // showFlash is true; storeCapturedFrame sets it with the frame.
                if (showFlash.value) Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.8f)))
            }
            // The bar exists only during a sender upload; null hides it.
            uploadProgress.value?.let { p ->
                LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth(), color = orange)
            }
            val frame = capturedFrame.value
            if (frame != null) {
                Column(Modifier.fillMaxWidth().background(SheetBar).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Image(frame.asImageBitmap(), "Captured frame", contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth().height(120.dp).background(Color.Black, RoundedCornerShape(8.dp)))
                    // The destination picker is offered only when the frame will go through
                    // onExportFrame, since the sender path takes no destination.
                    if (onExportFrame != null && sender == null) AnnotationDestRow(dest)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        IconButton(onClick = { capturedFrame.value = null }) {
                            Icon(Icons.Default.DeleteOutline, "Discard frame", tint = Color.White)
                        }
                        // Annotate is offered when either the annotation callback or a sender can
                        // take the result.
                        if (onAnnotationExported != null || sender != null) {
                            OutlinedButton(onClick = { annotateFrame.value = frameFile() }) {
                                Icon(Icons.Default.Edit, null, tint = orange)
                                Text(" Annotate", color = Color.White)
                            }
                        }
                        // Upload is disabled while a send is in progress, so the same frame cannot
                        // be sent twice at once.
                        if (onExportFrame != null || sender != null) {
                            Button(
                                enabled = uploadProgress.value == null,
                                colors = ButtonDefaults.buttonColors(containerColor = orange),
                                onClick = {
                                    val out = frameFile() ?: return@Button
                                    if (sender != null) {
                                        // The sender is a suspend call awaited in this
                                        // composition's scope. Progress is done divided by total
                                        // and is skipped when total is not positive, so 512 of
                                        // 2048 bytes shows 0.25.
                                        scope.launch {
                                            uploadProgress.value = 0f
                                            runCatching {
                                                sender(out, out.name, "") { done, total ->
                                                    if (total > 0) uploadProgress.value = done.toFloat() / total
                                                }
                                            }.onSuccess {
                                                // Only a successful send clears the frame and
                                                // dismisses through dismissOnSend; on failure the
                                                // frame stays, so it can be sent again, with the
                                                // message chosen by mode.
                                                capturedFrame.value = null
                                                dismissOnSend(isReviewFeedbackMode, sender, onDismiss, onDismissToInbox)
                                            }.onFailure {
                                                if (isReviewFeedbackMode) showFeedbackError(context, it) else showUploadError(context, it)
                                            }
                                            // Reset after either outcome, which hides the bar and
                                            // enables the button again.
                                            uploadProgress.value = null
                                        }
                                    } else if (onExportFrame != null) {
                                        // onExportFrame gets a content Uri for the cached PNG plus
                                        // the picked destination, and the frame is cleared at once
                                        // without waiting for the upload.
                                        onExportFrame(FileDownloader.contentUri(context, out), out.name, dest.value)
                                        capturedFrame.value = null
                                    }
                                },
                            ) {
                                Icon(Icons.Default.CloudUpload, null, tint = Color.White)
                                Text(if (isReviewFeedbackMode) " Send feedback" else " Upload frame")
                            }
                        }
                    }
                }
            } else if (onSubmitForReview != null) {
                // With no captured frame, the bottom area offers review submission instead, when
                // onSubmitForReview is given.
                Button(
                    onClick = onSubmitForReview,
                    colors = ButtonDefaults.buttonColors(containerColor = orange),
                    modifier = Modifier.fillMaxWidth().background(SheetBar).padding(12.dp),
                ) { Text("Review this version") }
            }
        }
    }

    // The annotation sheet is composed outside the player dialog and shows while annotateFrame
    // holds a written PNG. It gets the FileItem copied with the PNG's name and ext. Closing it
    // drops both the file and the captured frame.
    annotateFrame.value?.let { f ->
        ImagePreviewSheet(
            item = file.copy(name = f.name, ext = "png"),
            onClose = { annotateFrame.value = null; capturedFrame.value = null },
            uri = FileDownloader.contentUri(context, f),
            isReviewFeedbackMode = isReviewFeedbackMode,
            onSendFrame = sender,
            onAnnotationExported = onAnnotationExported,
            onDismissToInbox = onDismissToInbox,
        )
    }
}

/**
 * Follows baseContext links down until it finds an Activity; a context that is neither an Activity
 * nor a wrapper yields null.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
