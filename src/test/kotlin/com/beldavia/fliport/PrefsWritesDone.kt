package com.beldavia.fliport

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import com.beldavia.fliport.data.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Waits until the app's queued preference writes are done, running the main looper meanwhile.
 * The one DataStore outlives each test, and it runs a write's change on the writer's dispatcher (a
 * view model's is the main looper): one still queued there when the test ends is dropped with the
 * looper's queue, and that write then holds the DataStore's lock, so every later write in this JVM
 * waits for ever. Writes go in order, so when one more (empty) write is through, the earlier are too.
 */
fun ComposeTestRule.awaitPrefsWritesDone(context: Context) {
    val last = CoroutineScope(Dispatchers.IO).async { context.dataStore.edit { } }
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); last.isCompleted }
}
