package com.beldavia.fliport.data

import java.io.FileInputStream
import java.io.FilterInputStream

/** Reports the running byte count and total size to [onProgress] as the file is read. */
class LocalUploadProgressInputStream(
    private val onProgress: ((Long, Long) -> Unit)?,
    private val fileSize: Long,
    fileInputStream: FileInputStream
) : FilterInputStream(fileInputStream) {
    var bytesRead = 0L
    override fun read(): Int {
        val b = super.read()
        // End of stream (-1) is not counted.
        if (b >= 0) tick(1L)
        return b
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0) tick(n.toLong())
        return n
    }
    fun tick(n: Long) {
        bytesRead += n
        // Unthrottled, so this fires on every read with the cumulative byte count.
        onProgress?.invoke(bytesRead, fileSize)
    }
}
