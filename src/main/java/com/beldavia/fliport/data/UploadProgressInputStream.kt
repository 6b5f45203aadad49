package com.beldavia.fliport.data

import java.io.FilterInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * A FilterInputStream that reports upload progress as bytes are actually read.
 * Progress callbacks are throttled so each 1% step is emitted at most once.
 */
class UploadProgressInputStream(
    rawStream: InputStream,
    private val uploadContext: CoroutineContext,
    private val fileSize: Long,
    private val onProgress: ((Float, Long) -> Unit)?,
) : FilterInputStream(rawStream) {

    var bytesRead = 0L
    var lastReported = -1

    fun tick(n: Long) {
        // Throws once the upload coroutine is cancelled, aborting the read.
        uploadContext.ensureActive()
        bytesRead += n
        // With zero or unknown size, bytes are still counted but no progress is reported.
        if (fileSize > 0) {
            // Capped at 99, so reading never reports completion. For example, 512 of 1024 bytes
            // gives 50.
            val pct = (bytesRead * 100 / fileSize).toInt().coerceIn(0, 99)
            if (pct != lastReported) {
                lastReported = pct
                onProgress?.invoke(pct / 100f, fileSize)
            }
        }
    }

    override fun read(): Int {
        uploadContext.ensureActive()
        val b = super.read()
        if (b >= 0) tick(1L)
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        uploadContext.ensureActive()
        val n = super.read(b, off, len)
        if (n > 0) tick(n.toLong())
        return n
    }
}
