/*
 * Renders the body of a dialog where a client picks reference files, removes unwanted ones,
 * uploads them, and then sees progress, success or an error. The caller owns the state: dialog
 * visibility, the picked list and the upload status come in as Compose state, while refIsDone and
 * refIsUploading are plain booleans fixed for this instance. The picker launcher's own result
 * handling fills the list outside this class. The upload button passes the list, plus identifiers
 * taken from the first project and the signed-in user, to AuthViewModel.uploadOnboardingFiles, and
 * progress returns through refUploadStatus. The two flags change only when the caller builds a new
 * instance, so the buttons follow the flags of whichever instance was last composed.
 */
package com.beldavia.fliport.ui.client

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.viewmodel.AuthViewModel
import com.beldavia.fliport.viewmodel.ClientViewModel
import com.beldavia.fliport.viewmodel.OnboardingUploadStatus

/**
 * Holds no state of its own. Reads and writes go through the state holders passed in, so closing
 * the dialog or editing the list becomes visible to the caller that owns them.
 */
internal class ReferenceFilesContent(
    private val refIsDone: Boolean,
    private val refIsUploading: Boolean,
    private val showRefFilesDialog: MutableState<Boolean>,
    private val refPickedFiles: MutableState<List<Pair<Uri, String>>>,
    private val refUploadStatus: State<OnboardingUploadStatus>,
    private val refFilePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val viewModel: ClientViewModel,
    private val authViewModel: AuthViewModel,
    private val user: State<AppUser?>,
) {
    /**
     * Declared as an operator so the caller can invoke an instance like a composable function. It
     * reads the state values on each recomposition, so status and list changes redraw the matching
     * section.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Header
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("\ud83d\udcce", fontSize = 26.sp)
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Share reference files",
                        color = ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Songs, scripts, images, logos, mood boards\u2026",
                        color = inkDim,
                        fontSize = 12.sp
                    )
                }
                // The close icon is hidden while an upload runs, so this control cannot dismiss
                // the dialog mid-upload.
                if (!refIsUploading) {
                    // remember with no keys keeps one lambda across recompositions, so IconButton
                    // is not handed a new onClick on every pass.
                    val onClose = remember { { showRefFilesDialog.value = false } }
                    IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
                        Text("\u2715")
                    }
                }
            }
            Text(
                "Got files to help the studio understand your vision? Share them here before we get started.",
                color = inkDim,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
            // Picked files list
            if (refPickedFiles.value.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the display name from each pair is shown. The Uri is ignored here and
                    // used only when uploading.
                    refPickedFiles.value.forEachIndexed { index, (_, name) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("\ud83d\udcc4", fontSize = 16.sp)
                            Text(
                                name,
                                modifier = Modifier.weight(1f),
                                color = ink,
                                fontSize = 13.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // Removal is offered only before uploading starts and before it
                            // finishes, so the list stays equal to what was sent.
                            if (!refIsUploading && !refIsDone) {
                                // Keyed on index so each row's lambda removes its own position.
                                // The list is read at click time rather than captured.
                                val onRemove = remember(index) {
                                    {
                                        // Copies, removes and assigns a new list so the state
                                        // holder sees a changed value and recomposes. For example,
                                        // removing index 1 from [a, b, c] gives [a, c], and c's
                                        // row then recomposes with index 1.
                                        val list = refPickedFiles.value.toMutableList()
                                        list.removeAt(index)
                                        refPickedFiles.value = list
                                    }
                                }
                                IconButton(onClick = onRemove, modifier = Modifier.size(24.dp)) {
                                    Text("\u2715")
                                }
                            }
                        }
                    }
                }
            }
            // Upload status
            when (val status = refUploadStatus.value) {
                is OnboardingUploadStatus.Uploading -> {
                    // A small spinner and a counter are shown while the status reports progress.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = orange,
                            strokeWidth = 2.dp
                        )
                        // With current 2 and total 5, this reads "Uploading 2 of 5…".
                        Text(
                            "Uploading " + status.current + " of " + status.total + "\u2026",
                            color = inkDim,
                            fontSize = 13.sp
                        )
                    }
                }
                is OnboardingUploadStatus.Done -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("\u2705", fontSize = 16.sp)
                        // The plural suffix is added for any count other than 1. A count of 1
                        // gives "1 file shared…", while 0 or 3 give "files".
                        Text(
                            "" + status.count + " file" + (if (status.count != 1) "s" else "") + " shared with the studio!",
                            color = Color(0xFF2E7D32),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                is OnboardingUploadStatus.Error -> {
                    // Shows the status message behind a warning sign in the theme's error colour.
                    Text(
                        "\u26a0 " + status.message,
                        color = error,
                        fontSize = 12.sp
                    )
                }
                else -> {}
            }
            // Pick / upload buttons
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val onPick = remember(refFilePicker) { { refFilePicker.launch("*/*") } }
                // Disabled while uploading and after completion. The border dims to 0.3 alpha only
                // when done and stays at 0.7 during an upload.
                OutlinedButton(
                    onClick = onPick,
                    modifier = Modifier.weight(1f).height(46.dp),
                    enabled = !refIsUploading && !refIsDone,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = orange),
                    border = BorderStroke(
                        1.dp,
                        orange.copy(alpha = if (refIsDone) 0.3f else 0.7f)
                    )
                ) {
                    Text("Choose files")
                }
                // The upload button appears only when at least one file is picked and the upload
                // has not finished.
                if (refPickedFiles.value.isNotEmpty() && !refIsDone) {
                    // The lambda does not copy the list. uploadRefFiles reads refPickedFiles.value
                    // when clicked, so removals made after composition are included.
                    val onUpload = remember(viewModel, authViewModel, user) {
                        { uploadRefFiles(viewModel, authViewModel, user, refPickedFiles) }
                    }
                    // Disabling during upload keeps a second click from starting a duplicate
                    // upload of the same list.
                    Button(
                        onClick = onUpload,
                        modifier = Modifier.weight(1f).height(46.dp),
                        enabled = !refIsUploading,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orange,
                            contentColor = Color.Black
                        ),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                    ) {
                        // While uploading, the label is replaced by a black spinner plus text so
                        // the busy state shows inside the button itself.
                        if (refIsUploading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.Black,
                                strokeWidth = 2.dp
                            )
                            Text(
                                "Uploading\u2026",
                                modifier = Modifier.padding(start = 8.dp),
                                color = Color.Black,
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                        } else {
                            Text(
                                "Upload now",
                                color = Color.Black,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            // Both branches only hide the dialog. Done replaces Skip once the upload has
            // completed, and neither clears the picked list.
            if (refIsDone) {
                val onDone = remember { { showRefFilesDialog.value = false } }
                Button(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF2E7D32),
                        contentColor = Color.White
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                ) {
                    Text("Done")
                }
            } else {
                val onSkip = remember { { showRefFilesDialog.value = false } }
                TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
                    Text("Skip for now")
                }
            }
        }
    }

    /**
     * Builds the identifiers the upload needs, then hands everything to AuthViewModel. Any missing
     * value falls back to an empty string rather than blocking the call. With no projects and a
     * signed-in user, the project id is empty and the company name becomes the user's name.
     */
    private fun uploadRefFiles(
            viewModel: ClientViewModel, authViewModel: AuthViewModel,
    user: State<AppUser?>, refPickedFiles: MutableState<List<Pair<Uri, String>>>,
    ) {
        // Only the first project in the list is consulted, even when the client has several.
        val firstProject = viewModel.projects.value.firstOrNull()
        val clientProjectId = firstProject?.id ?: ""
        // The company name prefers the project title, then the user's name, then an empty string.
        val clientCompanyName = firstProject?.title ?: user.value?.name ?: ""
        val clientId = user.value?.id ?: ""
        val clientName = user.value?.name ?: ""
        authViewModel.uploadOnboardingFiles(
            clientProjectId,
            clientCompanyName,
            clientId,
            clientName,
            refPickedFiles.value
        )
    }
}
