/*
 * Suspends the calling coroutine while the given drawer animates open.
 */
package com.beldavia.fliport.ui.client

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) = drawerState.open()
