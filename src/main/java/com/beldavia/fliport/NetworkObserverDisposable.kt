/*
 * Calls release() on the given NetworkObserver when the Compose effect that returns this object is
 * disposed.
 */
package com.beldavia.fliport

import androidx.compose.runtime.DisposableEffectResult
import com.beldavia.fliport.util.NetworkObserver

class NetworkObserverDisposable(
    private val networkObserver: NetworkObserver
) : DisposableEffectResult {
    override fun dispose() {
        networkObserver.release()
    }
}
