package com.beldavia.fliport

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.auth.GuestServicesScreen
import com.beldavia.fliport.viewmodel.AuthViewModel

@Composable
fun AnimatedContentScope.GuestServicesRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    authViewModel: AuthViewModel,
) {
    // Back pops this screen, returning to the login screen left on the stack. The guest mode ends
    // first, or the login screen would open this screen again.
    val back = { authViewModel.clearError(); navController.popBackStack(); Unit }
    BackHandler(onBack = back)
    GuestServicesScreen(onBack = back)
}
