package com.beldavia.fliport.ui.components

import com.beldavia.fliport.model.FileItem

// File types by lowercase extension, without the dot.
private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
private val VIDEO_EXTS = setOf("mp4", "mov", "avi", "mkv", "webm", "m4v", "3gp")
private val DOC_EXTS = setOf("doc", "docx", "txt", "rtf", "odt", "xls", "xlsx", "csv", "ppt", "pptx")

/** Extensions whose files belong in the "documents" folder rather than "videos". */
val FOLDER_DOC_EXTS: Set<String> = DOC_EXTS + "pdf"

fun isImageFile(ext: String): Boolean = ext.lowercase() in IMAGE_EXTS

fun isVideoFile(ext: String): Boolean = ext.lowercase() in VIDEO_EXTS

fun isPdfFile(ext: String): Boolean = ext.lowercase() == "pdf"

/** Office and text documents, which open in the document viewer. PDFs are not among them. */
fun isDocFile(ext: String): Boolean = ext.lowercase() in DOC_EXTS

/**
 * The workspace folder a file shows in: its folderOverride when set, else "deliverables" for a
 * deliverable, "documents" for a document extension and "videos" (videos and images) for the rest.
 */
fun effectiveFolder(file: FileItem): String = when {
    file.folderOverride.isNotBlank() -> file.folderOverride
    file.isDeliverable -> "deliverables"
    file.ext.lowercase() in FOLDER_DOC_EXTS -> "documents"
    else -> "videos"
}
