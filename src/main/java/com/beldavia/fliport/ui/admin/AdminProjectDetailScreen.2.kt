package com.beldavia.fliport.ui.admin

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PersonPin
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.ui.components.ChipTone
import com.beldavia.fliport.ui.components.StatusChip
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.orangeDark
import com.beldavia.fliport.ui.theme.surfaceAlt

// Task card showing a task's status, title, description, attachment and waiting state.
@Composable
fun ProjectTaskCard(task: ProjectTask) {
    val shape = RoundedCornerShape(16.dp)
    // The when has no else branch, so every TaskStatus value must be mapped here or this stops
    // compiling.
    val (chipLabel, chipTone) = when (task.status) {
        TaskStatus.TODO -> "To Do" to ChipTone.NEUTRAL
        TaskStatus.IN_PROGRESS -> "In Progress" to ChipTone.ACCENT
        TaskStatus.REVIEW -> "Review" to ChipTone.WARNING
        TaskStatus.DONE -> "Done" to ChipTone.SUCCESS
    }
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(3.dp, shape)
            .clip(shape)
            .background(Color.White)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(36.dp).background(orangeContainer, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.Assignment, null, modifier = Modifier.size(18.dp), tint = orange) }
                Column(modifier = Modifier.weight(1f)) {
                    // Done tasks get a muted, struck-through title.
                    Text(
                        task.title, color = if (task.status == TaskStatus.DONE) inkMute else ink,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textDecoration = if (task.status == TaskStatus.DONE) TextDecoration.LineThrough else TextDecoration.None
                    )
                    // An empty description is left out entirely. A long one is cut to two lines.
                    if (task.description.isNotEmpty()) {
                        Text(task.description, color = inkDim, fontSize = 12.sp, maxLines = 2)
                    }
                }
                StatusChip(chipLabel, chipTone)
            }
            // Both fields are required: the name decides image, video or plain file, and the URL
            // is what gets opened.
            if (task.attachedFileName.isNotEmpty() && task.attachedFileUrl.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // The context is read here during composition because the clickable lambdas below
                // are not composable and cannot read LocalContext.
                val ctx = LocalContext.current
                // The extension is taken after the last dot and lowercased, so "Shot.Final.JPG"
                // gives "jpg". A name with no dot gives "" and matches neither list below.
                val ext = task.attachedFileName.substringAfterLast(".", "").lowercase()
                val isImage = ext in listOf("png", "jpg", "jpeg", "gif", "webp")
                val isVideo = ext in listOf("mp4", "mov", "avi", "mkv", "webm")
                // Derive file ID for thumbnail fallback
                val driveId = Regex("/file/d/([^/]+)").find(task.attachedFileUrl)?.groupValues?.get(1)
                    ?: Regex("[?&]id=([^&]+)").find(task.attachedFileUrl)?.groupValues?.get(1)
                    ?: task.fileId
                // Prefer the stored thumbnail URL
                // Convert lh3 URLs to the /thumbnail endpoint
                val thumb = task.attachedFileThumbnailUrl
                // A stored thumbnail always wins over one built from driveId. The driveId fallback
                // is only used for image or video files with a non-empty id. Otherwise the result
                // is null and no preview image is drawn.
                val thumbnailUrl = when {
                    thumb.isNotEmpty() -> {
                        val lh3Id = Regex("""lh3\.googleusercontent\.com/d/([^?&/]+)""").find(thumb)?.groupValues?.get(1)
                        if (lh3Id != null) "https://drive.google.com/thumbnail?id=$lh3Id&sz=w400" else thumb
                    }
                    (isImage || isVideo) && driveId.isNotEmpty() -> "https://drive.google.com/thumbnail?id=$driveId&sz=w400"
                    else -> null
                }
                // Anything not on the image or video lists falls through to the plain link row.
                if (isImage || isVideo) {
                    Box(
                        Modifier.fillMaxWidth().heightIn(max = 180.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF1A1A2E))
                            .clickable {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(task.attachedFileUrl))
                                // This flag allows starting the viewer even when ctx is not an
                                // Activity context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // With a null thumbnail the tile keeps only its dark background, the play
                        // badge and the caption strip.
                        if (thumbnailUrl != null) {
                            AsyncImage(
                                model = thumbnailUrl, contentDescription = task.attachedFileName,
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // The play badge comes after the image so it draws on top of it.
                        if (isVideo) {
                            Box(Modifier.size(40.dp).background(Color.Black.copy(0.55f), CircleShape), contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(22.dp), tint = Color.White)
                            }
                        }
                        // The caption strip is declared last so it sits over the image and badge,
                        // pinned to the bottom edge.
                        Box(
                            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(0.45f),)
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(if (isVideo) Icons.Filled.VideoFile else Icons.Filled.Image, null, modifier = Modifier.size(13.dp), tint = Color.White)
                                Text(task.attachedFileName, color = Color.White, fontSize = 11.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                Icon(Icons.Filled.OpenInNew, null, modifier = Modifier.size(12.dp), tint = Color.White)
                            }
                        }
                    }
                } else {
                    // Padding comes after clickable, so the padded area is also part of the tap
                    // target.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(surfaceAlt)
                            .clickable {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(task.attachedFileUrl))
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                            }.padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.AttachFile, null, modifier = Modifier.size(16.dp), tint = orange)
                        Text(task.attachedFileName, color = orange, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
                        Icon(Icons.Filled.OpenInNew, null, modifier = Modifier.size(14.dp), tint = orange)
                    }
                }
            }
            // The banner shows for every REVIEW task, even when waitingOn is blank. In that case
            // it reads "Studio", because only an exact, case-sensitive "client" counts as client
            // waiting.
            if (task.status == TaskStatus.REVIEW || task.waitingOn.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                val isClientWaiting = task.waitingOn == "client"
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isClientWaiting) orangeContainer else Color(0xFFEFF6FF))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (isClientWaiting) Icons.Filled.PersonPin else Icons.Filled.HourglassEmpty,
                        null, modifier = Modifier.size(13.dp),
                        tint = if (isClientWaiting) orangeDark else Color(0xFF2563EB)
                    )
                    Text(
                        if (isClientWaiting) "Waiting on: Client" else "Waiting on: Studio",
                        color = if (isClientWaiting) orangeDark else Color(0xFF1D4ED8),
                        fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // The comment bubble is shown for any non-empty text, including text that is only
            // whitespace.
            if (task.clientComment.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Speech-bubble box for the client's comment
                Box(Modifier.fillMaxWidth().padding(start = 8.dp), contentAlignment = Alignment.TopStart) {
                    // The small top-start corner, together with the start padding, gives the
                    // bubble its speech-bubble tail look.
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 2.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 10.dp))
                            .background(Color(0xFFFFEEEE))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Chat, null, modifier = Modifier.size(13.dp), tint = Color(0xFFDC2626))
                            Text("Client says:", color = Color(0xFFDC2626), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(task.clientComment, color = Color(0xFF7F1D1D), fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }
        }
    }
}
