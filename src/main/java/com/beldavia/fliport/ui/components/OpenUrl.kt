package com.beldavia.fliport.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the URL in whatever app handles it, usually the browser or the Drive app. */
fun openUrl(context: Context, url: String) {
    // NEW_TASK lets this start from a context that is not an Activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The Drive web page of a file. */
fun driveUrl(fileId: String): String = "https://drive.google.com/file/d/$fileId/view"
