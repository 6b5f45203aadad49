package com.beldavia.fliport.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.viewmodel.AdminViewModel

/**
 * The studio in figures: what clients have paid and still owe, the active projects and clients,
 * and how many adverts were sent and opened.
 */
@Composable
fun AdminStatisticsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val clientsState = viewModel.clients.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val advertsState = viewModel.adverts.collectAsState()

    // Each client's account holds what they have paid and what remains of their quotes.
    val totalRevenue = clientsState.value.sumOf { it.amountPaid }
    val outstanding = clientsState.value.sumOf { it.amountRemaining }
    val activeProjects = projects.count { it.status == ProjectStatus.ACTIVE }
    val advertsSent = advertsState.value.sumOf { a -> a.assignments.sumOf { it.triggerCount } }
    val advertsOpened = advertsState.value.sumOf { a -> a.assignments.count { it.openedAt != null } }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        FlipportTopBar("Statistics", onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            item { with(AdminStatisticsItemContent(totalRevenue, outstanding, activeProjects, clientsState)) { Content() } }
            item { with(AdvertisingSection(advertsSent, advertsOpened, advertsState)) { invoke() } }
        }
    }
}
