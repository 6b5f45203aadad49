/*
 * Wraps a DrawerState as a suspend function taking a CoroutineScope, so calling it closes the
 * drawer.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/** Closes the navigation drawer. */
internal class ClientPortalShellDrawerClose(
    private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        drawerState.close()
    }
}
