package com.beldavia.fliport.navigation

import android.net.Uri

/**
 * Route strings for the NavHost in MainActivity.kt. Arguments are URI-encoded, so a client name
 * with spaces or "/" still matches its pattern; the NavHost decodes them.
 */
object Routes {
    const val CLIENT_DASHBOARD = "client_dashboard"
    const val ADMIN_DASHBOARD = "admin_dashboard"

    fun adminChat(clientId: String, clientName: String): String =
        "admin_chat/${Uri.encode(clientId)}/${Uri.encode(clientName)}"

    fun adminClientView(clientId: String, clientName: String): String =
        "admin_client_view/${Uri.encode(clientId)}/${Uri.encode(clientName)}"

    fun sharedFiles(projectId: String, clientId: String, clientName: String): String =
        "shared_files/${Uri.encode(projectId)}/${Uri.encode(clientId)}/${Uri.encode(clientName)}"

    fun managerProjectView(projectId: String, clientId: String, clientName: String): String =
        "manager_project_view/${Uri.encode(projectId)}/${Uri.encode(clientId)}/${Uri.encode(clientName)}"
}
