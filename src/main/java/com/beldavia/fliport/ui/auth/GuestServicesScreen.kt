/*
 * Lists the studio's active services for a guest. A flow from observeServices is collected into
 * Compose state and filtered to active entries. The result is shown either as an empty-state
 * message or as one card per service, with the title, an optional description and a "From K"
 * price.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.components.SectionCard
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.pageBg

/** The studio's service catalogue (the active services stored in Firestore), for a guest. */
@Composable
fun GuestServicesScreen(onBack: () -> Unit) {
    // remember keeps one repository and flow across recompositions. Without it, each recomposition
    // would create a new flow, and collectAsState would restart collecting it.
    val servicesFlow = remember { FirebaseRepository().observeServices() }
    // Starting from emptyList means "No services yet" shows until the first emission arrives.
    val services by servicesFlow.collectAsState(initial = emptyList())
    // Recomputed on every recomposition. If every service is inactive, the empty state shows just
    // as it does for an empty list.
    val shown = services.filter { it.active }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar(title = "Our services", onBack = onBack)
        if (shown.isEmpty()) {
            EmptyState(Icons.Outlined.Info, "No services yet", "Check back soon.")
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(shown) { service ->
                    SectionCard {
                        Text(service.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        if (service.description.isNotBlank()) {
                            Text(service.description, color = inkDim, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                        }
                        // A zero or negative price hides the line. Otherwise the value is
                        // interpolated as stored after "From K ".
                        if (service.priceFrom > 0) {
                            Text("From K ${service.priceFrom}", color = orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                }
            }
        }
    }
}
