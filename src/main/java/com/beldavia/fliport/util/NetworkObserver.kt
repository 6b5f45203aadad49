/*
 * Publishes whether the device has an internet-capable network as a StateFlow. The flow starts
 * from a direct query of the active network, then the callback registered in init updates it as
 * networks matching the INTERNET capability come and go. Callers should call release() when done,
 * since the callback keeps writing to the flow until it is unregistered.
 */
package com.beldavia.fliport.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Observes internet connectivity via ConnectivityManager.NetworkCallback.

class NetworkObserver(context: Context) {

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Declared after cm on purpose, because property initializers run in order and
     * isCurrentlyOnline() needs cm already set.
     */
    private val _isOnline = MutableStateFlow(isCurrentlyOnline())

    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            _isOnline.value = true
        }

        override fun onLost(network: Network) {
            // Re-check because another network may still be active
            _isOnline.value = isCurrentlyOnline()
        }

        override fun onUnavailable() {
            _isOnline.value = false
        }
    }

    init {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // If registration throws, the error is swallowed and the flow stays at its first value.
        runCatching { cm.registerNetworkCallback(request, callback) }
    }

    fun release() {
        // Any exception is ignored, so calling this more than once does not throw.
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    private fun isCurrentlyOnline(): Boolean {
        // Returns false when there is no default network or its capabilities cannot be read.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
