package com.beldavia.fliport

import androidx.navigation.NavHostController

class LoginRedirect(private val navController: NavHostController) {
    /**
     * The route name must match the login destination in the graph.
     */
    fun redirectToLogin() {
        // Clear the whole back stack so login becomes the only destination
        navController.navigate(route = "login") {
            popUpTo(0) { inclusive = true }
        }
    }
}
