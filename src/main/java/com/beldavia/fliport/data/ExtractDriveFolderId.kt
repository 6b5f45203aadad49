package com.beldavia.fliport.data

/**
 * Takes a Drive folder link (".../folders/<id>?usp=sharing" or "...?id=<id>") or a bare folder id
 * and gives the id; null when there is nothing to take.
 */
fun extractDriveFolderId(raw: String?): String? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    Regex("""(?:/folders/|[?&]id=)([A-Za-z0-9_-]+)""").find(s)?.let { return it.groupValues[1] }
    return s.takeIf { Regex("""[A-Za-z0-9_-]+""").matches(it) }
}
