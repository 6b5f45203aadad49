package com.beldavia.fliport

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.beldavia.fliport.ui.auth.GuestServicesScreen

@Composable
fun AnimatedContentScope.guestServicesRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Back pops this screen, returning to the login screen left on the stack.
    GuestServicesScreen(onBack = { navController.popBackStack() })
}
