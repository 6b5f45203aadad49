/*
 * Supplies a timeline offset that ignores its index and returns 30 for every entry.
 */
package com.beldavia.fliport.ui.client

internal val TimelineOffsetProvider: (Int) -> Int = { 30 }
