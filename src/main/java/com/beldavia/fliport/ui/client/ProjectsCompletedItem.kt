/*
 * Draws a tappable orange tile that starts a new project through the view model. It shares two
 * states with the caller: starting, which swaps the add icon for a spinner and turns the tap off,
 * and resultMessage, which holds the text the caller shows. A tap sets starting, then the view
 * model's callback clears it again. On Found the callback passes the email on and clears the
 * message; the other results set a message.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.ClientViewModel

/** Orange "Create a new project" call-to-action tile. */
internal class ProjectsCompletedItem(
    private val viewModel: ClientViewModel,
    private val onStartNewProjectSignup: (clientEmail: String) -> Unit,
    private val starting: MutableState<Boolean>,
    private val resultMessage: MutableState<String?>,
) {
    /**
     * Reading starting.value here subscribes the tile to recomposition, so toggling it swaps
     * the spinner and the click handler.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Shadow comes before clip, so the shadow falls outside the rounded corners. Clip comes
        // before background, so the orange fill is rounded. Padding comes last, so the padded area
        // can be tapped too.
        Row(
            modifier = Modifier.fillMaxWidth().shadow(
                6.dp, RoundedCornerShape(18.dp),
                spotColor = Color(0x22000000),
            ).clip(RoundedCornerShape(18.dp))
                .background(orange)
                .then(if (!starting.value) Modifier.clickable {
                    // Once the tile recomposes with starting true, the clickable modifier is gone,
                    // so further taps do nothing while the search runs.
                    starting.value = true
                    // Clearing starting first in the callback makes the tile tappable again,
                    // whatever the result.
                    viewModel.searchAndStartNewProject { result: ClientViewModel.StartProjectResult ->
                        starting.value = false
                        resultMessage.value = when (result) {
                            is ClientViewModel.StartProjectResult.Found -> {
                                // The trailing null is this branch's value, so any old message is
                                // cleared when the signup callback gets the email.
                                onStartNewProjectSignup(result.email); null
                            }
                            is ClientViewModel.StartProjectResult.NoneFound ->
                                "No new quote found yet. Contact the studio to get started on your next project."
                            is ClientViewModel.StartProjectResult.Error ->
                                "Something went wrong: ${result.message}"
                        }
                    }
                } else Modifier)
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Both the spinner and the icon are 22dp, so the text does not move when the tile
            // switches between them.
            if (starting.value) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Color.Black, strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.Add, contentDescription = null, tint = Color.Black, modifier = Modifier.size(22.dp))
            }
            // weight(1f) gives this column all the width left after the 22dp icon and the 14dp
            // gap.
            Column(Modifier.weight(1f)) {
                Text("Create a new project", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text("We'll use the latest unused quote or invoice on your account",
                    color = Color.Black.copy(alpha = 0.6f), fontSize = 12.sp)
            }
        }
    }
}
