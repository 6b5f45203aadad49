package com.beldavia.fliport.util

/** What a finished upload job hands back to UploadForegroundService: the name shown in Success. */
data class UploadJobResult(val fileName: String)
