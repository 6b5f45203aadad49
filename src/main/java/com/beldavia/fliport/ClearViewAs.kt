package com.beldavia.fliport

import com.beldavia.fliport.data.PreferencesRepository

/**
 * Suspending wrapper that returns once the repository's clearViewAs call completes.
 */
suspend fun clearViewAs(prefsRepo: PreferencesRepository) {
    prefsRepo.clearViewAs()
}
