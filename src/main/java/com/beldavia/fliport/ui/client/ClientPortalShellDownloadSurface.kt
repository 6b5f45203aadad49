/*
 * Renders a dark banner that reports the progress of automatic video caching from a shared State
 * of ClientViewModel.AutoDownloadProgress. The class keeps that state and is called like a
 * composable function. Each recomposition reads the current value. It shows a small spinner and a
 * one-line label above a thin bar whose fill animates toward done divided by total.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.ClientViewModel

/** Banner showing the progress of automatic video caching. */
internal class ClientPortalShellDownloadSurface(
    private val autoDownloadProgress: State<ClientViewModel.AutoDownloadProgress>
) {
    /**
     * Because invoke is an operator, callers write the instance followed by parentheses. Reading
     * autoDownloadProgress.value here makes the banner recompose whenever the state changes.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Surface(
            color = Color(0xFF1A1A1A),
            shadowElevation = 4.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = orange,
                        strokeWidth = 2.dp
                    )
                    // When total is above 1, the label shows the one-based position of the current
                    // video: done 2 and total 5 give "Caching video 3 of 5: name". When total is 0
                    // or 1, it shows only the name. Weight(1f) gives the text the rest of the row,
                    // so long names end in an ellipsis.
                    Text(
                        text = if (autoDownloadProgress.value.total > 1) {
                            "Caching video ${autoDownloadProgress.value.done + 1} of ${autoDownloadProgress.value.total}: ${autoDownloadProgress.value.currentName}"
                        } else {
                            "Caching video: ${autoDownloadProgress.value.currentName}"
                        },
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The total > 0 check avoids dividing by zero, so a total of 0 shows an empty bar.
                // Converting done to Float keeps the division from truncating: done 2 and total 5
                // give 0.4.
                val dlFraction = if (autoDownloadProgress.value.total > 0) {
                    autoDownloadProgress.value.done.toFloat() / autoDownloadProgress.value.total
                } else {
                    0f
                }
                // Animating the fraction makes the bar glide between steps instead of jumping, and
                // the progress lambda reads the animated value.
                val animDlFraction by animateFloatAsState(dlFraction, label = "dlprog")
                // Clipping to a 2dp rounded shape gives the 3dp-high bar rounded ends.
                LinearProgressIndicator(
                    progress = { animDlFraction },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = orange,
                    trackColor = Color.White.copy(alpha = 0.15f)
                )
            }
        }
    }
}
