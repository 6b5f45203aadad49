/*
 * Launches a background Firestore write of the project ids the manager may see, and puts any
 * failure's message into the admin model's error state.
 */
package com.beldavia.fliport.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Saves which projects the manager may see. */
fun AdminViewModel.assignManagerProjects(managerId: String, projectIds: List<String>) {
    viewModelScope.launch {
        runCatching { firebase.updateManagerProjects(managerId, projectIds) }.onFailure { _opError.value = it.message }
    }
}
