/*
 * Sets up a new client's Drive workspace and onboarding documents. It finds or creates a folder
 * named after the client under the configured root, then a brand-named folder inside it, and
 * stores that folder's id on the project. If contract text is pending, it renders and uploads a
 * contract PDF and a welcome-letter PDF into that folder. It saves a file record for each upload
 * and sends one notification for the welcome letter. The folders must exist first because every
 * upload targets projectFolderId.
 */
package com.beldavia.fliport.viewmodel

import android.net.Uri
import com.beldavia.fliport.model.AppNotification
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.util.fillWelcomePlaceholders
import com.beldavia.fliport.util.generateContractPdf
import com.beldavia.fliport.util.generateWelcomePdf

internal suspend fun AuthViewModel.provisionOnboardingWorkspace(
    fullName: String, brandName: String, projectId: String, projectTitle: String, uid: String
) {
    // Any exception thrown here is swallowed, so the caller never learns of a failure. Work done
    // before the failure, such as folders already created, stays in place.
    runCatching {
        val settings = adminSettings.value
        val rootId = settings.driveRootFolderId.ifBlank { "YOUR_DRIVE_ROOT_FOLDER_ID" }
        // runCatching is inline, so this return and the ones below leave the whole function, not
        // just the lambda.
        if (!drive.isReady) return

        // A failed lookup becomes null through getOrNull and stops provisioning before anything is
        // uploaded.
        val clientFolderId = drive.getOrCreateClientFolder(fullName, rootId).getOrNull() ?: return
        val projectFolderId = drive.getOrCreateClientFolder(brandName, clientFolderId).getOrNull() ?: return
        // The id is stored before any upload, so it is kept even if both PDFs fail.
        firebase.updateProjectDriveFolderId(projectId, projectFolderId)

        // 1. Upload contract PDF
        if (_pendingContractText.isNotBlank()) {
            // This has its own runCatching, so a contract failure does not prevent the welcome
            // letter below.
            runCatching {
                // The display name falls back to the username when it is blank.
                val adminName = settings.adminDisplayName.ifBlank { settings.adminUsername }
                val pdfFile   = generateContractPdf(
                    getApplication(), _pendingContractText, fullName,
                    settings.studioName, adminName, settings.adminSignatureUrl
                )
                if (pdfFile != null) {
                    // A null upload result skips both the record and the clearing of the pending
                    // text, so the text is still set on a later call.
                    val uploadResult = drive.uploadFile(Uri.fromFile(pdfFile), pdfFile.name, "application/pdf", projectFolderId).getOrNull()
                    if (uploadResult != null) {
                        // The size is in mebibytes to one decimal, for example 524288 bytes /
                        // 1048576 gives "0.5". The decimal separator follows the default locale.
                        firebase.saveFileRecord(FileItem(
                            name           = pdfFile.nameWithoutExtension,
                            ext            = "pdf",
                            sizeMb         = "%.1f".format(pdfFile.length() / 1048576.0),
                            projectId      = projectId,
                            projectTitle   = projectTitle,
                            clientId       = uid,
                            clientName     = fullName,
                            uploadedBy     = uid,
                            driveFileId    = uploadResult.fileId,
                            driveViewLink    = uploadResult.webViewLink,
                            isAiGenerated  = false,
                            approvalStatus = FileApprovalStatus.APPROVED,
                            fileCategory   = "Service Agreement"
                        ))
                        // The pending contract is only cleared once its record is stored
                        _pendingContractText = ""
                    }
                }
            }

            // 2. Generate + upload welcome letter PDF
            runCatching {
                // This block sits inside the non-blank check, so it runs whenever contract text
                // was pending at entry, even if the contract upload failed.
                val adminName    = settings.adminDisplayName.ifBlank { settings.adminUsername }
                val quote        = _preSignupQuote.value
                // The built-in template, with {{...}} tokens, is used only when no welcome
                // template is configured.
                val template     = settings.welcomeLetterTemplate.ifBlank { "Hi {{CLIENT_NAME}}, thank you for choosing to work with {{STUDIO_NAME}}.\n\nWe're excited to partner with you on {{PROJECT_TITLE}} and bring your {{SERVICE_TYPE}} project to life.\n\nYour client portal is your dedicated space to stay connected throughout the entire process. Here you'll be able to view files, access important documents, track project progress across {{TASK_COUNT}} stages, and communicate directly with our team.\n\nTo keep everything organised and secure, we use Google Drive for storing and sharing your project files. You'll find all assets, drafts, and final deliverables neatly arranged and accessible anytime.\n\nYour project is now officially underway. Our team will be in touch shortly to kick things off.\n\nIf you ever need help or have questions, we're always just a message away. We're thrilled to create something amazing together!\n\nWarm regards,\n\n{{ADMIN_NAME}}\n{{STUDIO_NAME}}" }
                // Tokens are replaced using the pre-signup quote together with the client,
                // project, studio and admin names.
                val welcomeText  = fillWelcomePlaceholders(template, quote, fullName, projectTitle, settings.studioName, adminName)
                // A null PDF ends only this block through return@runCatching, so no upload, record
                // or notification follows.
                val welcomeFile  = generateWelcomePdf(
                    getApplication(), welcomeText, fullName, settings.studioName, adminName, settings.adminSignatureUrl
                ) ?: return@runCatching
                val uploadResult = drive.uploadFile(Uri.fromFile(welcomeFile), welcomeFile.name, "application/pdf", projectFolderId).getOrNull() ?: return@runCatching
                // Unlike the contract, this record is attributed to "admin" and the studio name
                // rather than the client, and filed under the client so it shows in their Files.
                firebase.saveFileRecord(FileItem(
                    name           = welcomeFile.nameWithoutExtension,
                    ext            = "pdf",
                    sizeMb         = "%.1f".format(welcomeFile.length() / 1048576.0),
                    projectId      = projectId,
                    projectTitle   = projectTitle,
                    clientId       = uid,
                    clientName     = fullName,
                    uploadedBy     = "admin",
                    uploadedByName = settings.studioName,
                    driveFileId    = uploadResult.fileId,
                    driveViewLink    = uploadResult.webViewLink,
                    isAiGenerated  = false,
                    approvalStatus = FileApprovalStatus.APPROVED,
                    fileCategory   = "Welcome Letter"
                ))
                // The notification is sent only after the welcome record is saved, and it directs
                // the client to the files screen.
                firebase.saveNotification(AppNotification(
                    recipientId  = uid,
                    type    = "file",
                    title   = "Welcome to ${settings.studioName} \uD83C\uDF89",
                    body    = "Your welcome package is ready. Check your Files tab.",
                    screen  = "files",
                    read    = false
                ))
            }
        }
    }
}
