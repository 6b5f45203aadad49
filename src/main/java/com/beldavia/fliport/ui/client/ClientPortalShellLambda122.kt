package com.beldavia.fliport.ui.client

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer

import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel

/**
 * Holds the values shellContent122 needs, so it can be passed wherever a (Composer, Int) -> Unit
 * content function is expected.
 */
class ClientPortalShellLambda122(
    val clientViewModel: ClientViewModel,
    val authViewModel: AuthViewModel,
    val drawerState: DrawerState,
    val enabled: Boolean,
    val adminViewModel: AdminViewModel,
    val title: String,
    val subtitle: String,
    val onBack: (Any?) -> Unit,
    val onLogout: (Any?) -> Unit,
    val onNavigate: (Any?) -> Unit,
    val onSelect: (Any?) -> Unit,
    val onOpen: (Any?) -> Unit,
    val onClose: (Any?) -> Unit,
    val onRefresh: () -> Unit,
    val selected: Int,
    val page: Int,
    val tab: Int
) : (Composer, Int) -> Unit {

    /**
     * Keep shellContent122's parameter order. title and subtitle are both String and selected,
     * page and tab are all Int, so a swap still compiles.
     */
    override fun invoke(p1: Composer, p2: Int): Unit =
        shellContent122(clientViewModel, authViewModel, drawerState, enabled, adminViewModel, title, subtitle, onBack, onLogout, onNavigate, onSelect, onOpen, onClose, onRefresh, selected, page, tab, p1, p2)
}
