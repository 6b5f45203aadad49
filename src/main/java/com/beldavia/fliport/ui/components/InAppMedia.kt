package com.beldavia.fliport.ui.components

import android.content.Context

// This device's choice of opening media in the app's own viewers or in the phone's default apps.
private const val PREFS = "media_settings"
private const val KEY_IN_APP = "in_app_media"

/** Whether files open in the in-app viewers. On until turned off. */
fun isInAppMediaEnabled(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_IN_APP, true)

fun setInAppMediaEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_IN_APP, enabled).apply()
}
