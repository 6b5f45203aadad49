/*
 * Reacts to the observed auth state inside a LaunchedEffect, and only a ClientLoggedIn value has
 * any effect; loadUser is called with its uid before the navigation call.
 */
package com.beldavia.fliport

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.ClientViewModel

// Once the access request ends in a client login, load that client and clear the back stack.
@Composable
fun ClientLoginEffect(
        reqState: State<AuthState>,
        clientViewModel: ClientViewModel,
        navController: NavHostController,
) {
        // Keying on the state value restarts the effect only when the value changes, so an
        // unchanged value does not navigate twice.
        LaunchedEffect(reqState.value) {
                reqState.value.let { s ->
                        if (s is AuthState.ClientLoggedIn) {
                                clientViewModel.loadUser(s.uid)
                                navController.navigate("client_dashboard") {
                                        // Popping up to 0 inclusively removes every earlier entry,
                                        // leaving the dashboard alone on the stack.
                                        popUpTo(0) {
                                                inclusive = true
                                        }
                                }
                        }
                }
        }
}
