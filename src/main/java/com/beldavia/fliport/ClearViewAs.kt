package com.beldavia.fliport

import com.beldavia.fliport.data.PreferencesRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Suspending wrapper that returns once the repository's clearViewAs call completes.
 */
suspend fun clearViewAs(prefsRepo: PreferencesRepository) {
    prefsRepo.clearViewAs()
}

/** The clear as a block to launch when the admin leaves the client view. */
fun exitViewAsBlock(prefsRepo: PreferencesRepository): suspend CoroutineScope.() -> Unit = { clearViewAs(prefsRepo) }
