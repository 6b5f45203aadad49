package com.beldavia.fliport.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences file, shared by every PreferencesRepository. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "fliport_settings")
