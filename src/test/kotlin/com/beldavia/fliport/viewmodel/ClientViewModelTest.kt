/*
 * Checks ClientViewModel against Firestore data seeded through FirebaseRepository. The cases are
 * approving and rejecting files pending approval, the admin view-as mode showing one client's
 * projects, and the activity log entries written for a client's task actions. Each test seeds
 * records, builds a view model, calls loadUser and polls with waitFor until the state flows
 * reflect the load before acting. It then waits again and checks both the flows and the stored
 * documents.
 */
package com.beldavia.fliport.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.model.ActivityLogEntry
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileApprovalStatus
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val firebase = FirebaseRepository()

    @Test
    fun approvedAndRejectedFilesAreStoredAndLeaveThePendingList() = runBlocking {
        firebase.createUser(AppUser(id = "c-review", name = "Review Client", email = "review@client.example"))
        // A shared template: both files belong to the client, need approval and start PENDING, and
        // only their names differ; saveFileRecord returns the id used below.
        val pending = FileItem(clientId = "c-review", requiresApproval = true, approvalStatus = FileApprovalStatus.PENDING)
        val logo = firebase.saveFileRecord(pending.copy(name = "logo.png"))
        val poster = firebase.saveFileRecord(pending.copy(name = "poster.png"))
        val vm = ClientViewModel(app)
        vm.loadUser("c-review")
        // Both files must show as pending before any action; otherwise the later wait for an empty
        // list could pass without anything having been loaded.
        waitFor { vm.pendingApprovals.value.size == 2 }

        vm.approveFile(logo)
        vm.rejectFile(poster)
        waitFor { vm.pendingApprovals.value.isEmpty() }

        // The approved file moves to approvedFiles, while the rejected one stays in files with
        // status REJECTED.
        assertEquals(listOf(logo), vm.approvedFiles.value.map { it.id })
        assertEquals(FileApprovalStatus.REJECTED, vm.files.value.single { it.id == poster }.approvalStatus)
        assertEquals(FileApprovalStatus.APPROVED, stored(logo).approvalStatus)
        assertEquals(FileApprovalStatus.REJECTED, stored(poster).approvalStatus)
    }

    @Test
    fun viewAsModeShowsTheChosenClientsProjects() = runBlocking {
        firebase.createUser(AppUser(id = "c-one", name = "Client One"))
        firebase.createUser(AppUser(id = "c-two", name = "Client Two"))
        firebase.createProject(Project(title = "One's Film", clientId = "c-one"))
        val twos = firebase.createProject(Project(title = "Two's Site", clientId = "c-two"))
        val vm = ClientViewModel(app)

        // View-as mode is set before loadUser and is expected to be stored as viewingAsClientId in
        // settings/admin.
        vm.setAdminViewAsMode(true, "c-two")
        vm.loadUser("c-two")
        waitFor { vm.projects.value.isNotEmpty() }

        assertEquals("Client Two", vm.currentUser.value?.name)
        // Only "Two's Site" may appear, so the other client's project must be filtered out.
        assertEquals(listOf(twos), vm.projects.value.map { it.id })
        val settings = FirebaseFirestore.getInstance().collection("settings").document("admin").get().result
        assertEquals("c-two", settings.getString("viewingAsClientId"))
    }

    @Test
    fun aClientsAnswersOnATaskAreLoggedUnderTheirTypes() = runBlocking {
        firebase.createUser(AppUser(id = "c-tasks", name = "Task Client"))
        // The task is created first to obtain its id, then rebuilt locally with that id for the
        // view model calls.
        val task = ProjectTask(id = firebase.createTask(ProjectTask(clientId = "c-tasks", title = "Storyboard")), clientId = "c-tasks", title = "Storyboard")
        val vm = ClientViewModel(app)
        vm.loadUser("c-tasks")
        waitFor { vm.currentUser.value != null }

        // Along with the creation entry, these two calls should make three log entries of distinct
        // types.
        vm.updateTaskStatus(task.id, TaskStatus.IN_PROGRESS, taskTitle = task.title)
        vm.approveTaskAttachment(task)

        fun logged() = FirebaseFirestore.getInstance().collection("activityLog").whereEqualTo("clientId", "c-tasks").get().result
            .toObjects(ActivityLogEntry::class.java).map { listOf(it.type, it.who, it.targetId) }.toSet()
        waitFor { logged().size == 3 }
        assertEquals(
            setOf(listOf("task_created", "", task.id), listOf("task_changes", "Task Client", task.id), listOf("task_done", "Task Client", task.id)),
            logged(),
        )
    }

    /**
     * Reads the stored file document directly, bypassing the view model's flows.
     */
    private fun stored(fileId: String): FileItem =
        FirebaseFirestore.getInstance().collection("files").document(fileId).get().result.toObject(FileItem::class.java)!!
}
