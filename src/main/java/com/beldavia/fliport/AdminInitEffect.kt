/*
 * Restores a saved view-as session for the admin. It runs startup maintenance, reads the stored
 * client id and name, and, when an id is present, reopens that client's view.
 */
package com.beldavia.fliport

import androidx.navigation.NavHostController

import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.navigation.Routes
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

// Restores a previously saved "view as client" session for the admin
suspend fun adminInitEffect(
    adminViewModel: AdminViewModel,
    prefsRepo: PreferencesRepository,
    clientViewModel: ClientViewModel,
    navController: NavHostController,
) {
    adminViewModel.runAdminStartupMaintenance()
    // A missing id or name becomes empty, so with no stored id nothing is restored. A stored id
    // without a name still navigates.
    val clientId = prefsRepo.getViewAsClientId().orEmpty()
    val clientName = prefsRepo.getViewAsClientName().orEmpty()
    if (clientId.isNotBlank()) {
        clientViewModel.setAdminViewAsMode(true, clientId)
        clientViewModel.loadUser(clientId)
        navController.navigate(Routes.adminClientView(clientId, clientName))
    }
}
