/*
 * Shows five Firebase override fields that are bound to state holders owned by the caller, so this
 * composable only reads and writes their values. Saving trims every value, packs them into a
 * FirebaseConfig and passes it to the view model. Resetting does not use the view model: it clears
 * FirebaseConfigStore through the given context and copies the DEFAULT values back into the
 * fields. One shared firebaseSaved flag links the field handlers, both buttons and the
 * confirmation banner.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.FlipportTextField
import com.beldavia.fliport.ui.components.OrangeButton
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.util.FirebaseConfigStore
import com.beldavia.fliport.viewmodel.AdminViewModel

/**
 * Content of the Firebase section card: editable override fields, a save button
 * and a reset to the compiled defaults. Editing any field clears the "saved" flag.
 */
@Composable
internal fun ColumnScope.AdminSettingsFirebaseSection(
    viewModel: AdminViewModel,
    context: Context,
    firebaseApiKey: MutableState<String>,
    firebaseSaved: MutableState<Boolean>,
    firebaseAppId: MutableState<String>,
    firebaseProjectId: MutableState<String>,
    firebaseStorageBucket: MutableState<String>,
    firebaseDatabaseUrl: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier,
    ) {
        Text(
            text = "Override the compiled Firebase project. Leave blank to use the default (google-services.json).",
            color = inkMute,
            fontSize = 12.sp,
        )

        // The handler is remembered without keys, so the same lambda is reused on every
        // recomposition; it touches only the captured state holders.
        FlipportTextField(
            value = firebaseApiKey.value,
            onValueChange = remember {
                { v: String ->
                    firebaseApiKey.value = v
                    // Setting the flag to false hides the banner at the next recomposition, so
                    // typing one character after a save removes the confirmation.
                    firebaseSaved.value = false
                }
            },
            label = "API Key",
        )
        FlipportTextField(
            value = firebaseAppId.value,
            onValueChange = remember {
                { v: String ->
                    firebaseAppId.value = v
                    firebaseSaved.value = false
                }
            },
            label = "App ID (mobilesdk_app_id)",
        )
        FlipportTextField(
            value = firebaseProjectId.value,
            onValueChange = remember {
                { v: String ->
                    firebaseProjectId.value = v
                    firebaseSaved.value = false
                }
            },
            label = "Project ID",
        )
        FlipportTextField(
            value = firebaseStorageBucket.value,
            onValueChange = remember {
                { v: String ->
                    firebaseStorageBucket.value = v
                    firebaseSaved.value = false
                }
            },
            label = "Storage Bucket (optional)",
        )
        // Although the labels mark this field and the storage bucket as optional, a blank entry is
        // still passed on save, as an empty string after trimming.
        FlipportTextField(
            value = firebaseDatabaseUrl.value,
            onValueChange = remember {
                { v: String ->
                    firebaseDatabaseUrl.value = v
                    firebaseSaved.value = false
                }
            },
            label = "Database URL (optional)",
        )

        // Both save and reset set the flag, so this same message also appears after a reset.
        if (firebaseSaved.value) {
            Card(
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3CD)),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text(
                    text = "✓ Firebase configuration saved",
                    color = Color(0xFF993D00),
                    modifier = Modifier.padding(12.dp),
                    fontSize = 12.sp,
                )
            }
        }

        // The lambda reads each .value when it is clicked rather than when it is composed, so it
        // saves the current text. It is rebuilt only when the view model instance changes. Values
        // are trimmed, so "  abc " is stored as "abc". They are passed by position in the order
        // API key, app ID, project ID, storage bucket, database URL, which relies on the
        // constructor's parameter order.
        val onSave = remember(viewModel) {
            {
                viewModel.saveFirebaseConfig(
                    FirebaseConfigStore.FirebaseConfig(
                        firebaseApiKey.value.trim(),
                        firebaseAppId.value.trim(),
                        firebaseProjectId.value.trim(),
                        firebaseStorageBucket.value.trim(),
                        firebaseDatabaseUrl.value.trim(),
                    )
                )
                // The flag is set as soon as saveFirebaseConfig returns; this function reads no
                // result from that call.
                firebaseSaved.value = true
            }
        }
        OrangeButton(
            text = "Save Firebase Config",
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
        )

        val onReset = remember(context) {
            {
                // The stored override is cleared first, and then each field is refilled from
                // DEFAULT so the inputs show the default values instead of the old override.
                FirebaseConfigStore.clear(context)
                firebaseApiKey.value = FirebaseConfigStore.DEFAULT.apiKey
                firebaseAppId.value = FirebaseConfigStore.DEFAULT.appId
                firebaseProjectId.value = FirebaseConfigStore.DEFAULT.projectId
                firebaseStorageBucket.value = FirebaseConfigStore.DEFAULT.storageBucket
                firebaseDatabaseUrl.value = FirebaseConfigStore.DEFAULT.databaseUrl
                // The flag is raised even though nothing went through the view model, so the
                // banner confirms the reset.
                firebaseSaved.value = true
            }
        }
        TextButton(onClick = onReset) {
            Text(text = "Reset to defaults", color = inkMute)
        }
    }
}
