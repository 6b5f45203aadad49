/*
 * Checks the order in which effectiveFolder picks a file's folder: a set folderOverride comes
 * first, then isDeliverable, then a document extension matched without regard to case, and any
 * other extension, including an empty one, falls to videos.
 */
package com.beldavia.fliport.ui.components

import com.beldavia.fliport.model.FileItem
import org.junit.Assert.assertEquals
import org.junit.Test

class EffectiveFolderTest {
    @Test
    fun overrideWinsThenDeliverableThenDocumentExtensionThenVideos() {
        assertEquals("shared_internal", effectiveFolder(FileItem(ext = "pdf", isDeliverable = true, folderOverride = "shared_internal")))
        assertEquals("deliverables", effectiveFolder(FileItem(ext = "pdf", isDeliverable = true)))
        assertEquals("documents", effectiveFolder(FileItem(ext = "PDF")))
        assertEquals("documents", effectiveFolder(FileItem(ext = "docx")))
        assertEquals("videos", effectiveFolder(FileItem(ext = "png")))
        assertEquals("videos", effectiveFolder(FileItem(ext = "")))
    }
}
