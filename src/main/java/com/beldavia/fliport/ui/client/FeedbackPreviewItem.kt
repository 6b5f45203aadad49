/*
 * Draws one card of a list of feedback files: a black, rounded tile 170dp tall that shows an image
 * preview when feedbackPreviewUrl returns a URL and a generic file icon otherwise, with a dark
 * gradient and a caption laid over it. The class takes the list, card width, upload flag and
 * callbacks once, and the invoke extension draws the card for one index. While resubmitUploading
 * is true, the card can't be tapped and the resubmit button is disabled. Only the card at index 0
 * can show the resubmit button.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.ui.theme.orange

/**
 * Shared settings for every card, so each call needs only an index. A null onOpenPreview turns off
 * tapping, and a null onResubmitFeedback hides the resubmit button.
 */
internal class FeedbackPreviewItem(
    private val visibleFiles: List<FileItem>,
    private val itemWidth: Dp,
    private val resubmitUploading: Boolean,
    private val onOpenPreview: ((FileItem) -> Unit)?,
    private val onResubmitFeedback: (() -> Unit)?,
) {
    /**
     * Because this is an operator invoke with a LazyItemScope receiver, code inside a lazy item
     * can call an instance as item(index).
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within visibleFiles; an index out of range throws
        // IndexOutOfBoundsException.
        val feedbackFile = visibleFiles[index]
        val canPreviewFile = onOpenPreview != null
        val previewUrl = feedbackPreviewUrl(feedbackFile)
        Box(
            modifier = Modifier
                .width(itemWidth)
                .height(170.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black)
                .clickable(enabled = !resubmitUploading && canPreviewFile) {
                    onOpenPreview?.invoke(feedbackFile)
                },
        ) {
            // A null URL means there is no image to load, so the else branch draws the icon
            // placeholder in its place.
            if (previewUrl != null) {
                AsyncImage(
                    model = previewUrl,
                    contentDescription = feedbackFile.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The dark-grey fill covers the whole tile so the caption and gradient look the
                // same as on image cards.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF171717)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.InsertDriveFile,
                        contentDescription = null,
                        tint = Color.White.copy(alpha = 0.7f),
                        modifier = Modifier.size(36.dp),
                    )
                }
            }
            // The gradient begins 70 pixels from the top (startY is in pixels, not dp) and darkens
            // downward, so the white caption stays readable on bright images.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.62f),
                            ),
                            startY = 70f,
                        ),
                    ),
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The "latest" label needs both index 0 and more than one file. With 3 files, card
                // 0 says "Latest resubmitted file"; with 1 file, card 0 says "Annotated feedback
                // file".
                Text(
                    text = if (index == 0 && visibleFiles.size > 1) {
                        "Latest resubmitted file"
                    } else {
                        "Annotated feedback file"
                    },
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Long names are cut to one line with an ellipsis, so the caption never grows
                // taller.
                Text(
                    text = feedbackFile.name,
                    color = Color.White,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The button appears only on the first card, and only when a resubmit callback was
            // given.
            if (index == 0 && onResubmitFeedback != null) {
                Button(
                    onClick = onResubmitFeedback,
                    enabled = !resubmitUploading,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(10.dp)
                        .height(36.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = orange,
                        contentColor = Color.Black,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    // The button's content changes with the upload state it receives.
                    ResubmitButtonContent(isUploading = resubmitUploading)
                }
            }
        }
    }
}
