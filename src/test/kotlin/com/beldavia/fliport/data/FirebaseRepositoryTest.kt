/*
 * Exercises FirebaseRepository against the Firebase backend the test process is set up with. It
 * covers creating and signing in a client account, the errors for bad credentials, and a project,
 * task and file written through the repository and read back on the client-scoped flows. Each test
 * builds its own email or client id from System.nanoTime, so data left by earlier tests or runs
 * does not collide with it.
 */
package com.beldavia.fliport.data

import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.FileItem
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.UserRole
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseRepositoryTest {
    private val repo = FirebaseRepository()
    /**
     * Unique per test instance, so the first createClientAccount succeeds even when the backend
     * still holds accounts from earlier runs.
     */
    private val email = "client${System.nanoTime()}@studio.example"

    @Test
    fun createsAClientAccountAndSignsItIn() = runBlocking {
        val uid = repo.createClientAccount(email, "Secret-123").getOrThrow()
        // Signing out first means the later currentUser check proves that signInClient, not the
        // create call, set the session.
        repo.signOutClient()
        assertTrue(repo.signInClient(email, "Secret-123").isSuccess)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
        // A second account for the same email fails with the text the onboarding checks for.
        assertTrue(repo.createClientAccount(email, "Other-456").exceptionOrNull()!!.message!!.contains("already in use"))
    }

    @Test
    fun refusesAWrongPasswordAndAnUnknownEmail() = runBlocking {
        repo.createClientAccount(email, "Secret-123").getOrThrow()
        // The password differs only in letter case, and sign-in must still fail with invalid
        // credentials; the prefixed address is an account that was never made.
        assertTrue(repo.signInClient(email, "secret-123").exceptionOrNull() is FirebaseAuthInvalidCredentialsException)
        assertTrue(repo.signInClient("x$email", "Secret-123").exceptionOrNull() is FirebaseAuthInvalidUserException)
    }

    @Test
    fun projectTaskAndFileComeBackOnTheClientFlows() = runBlocking {
        val clientId = "client-${System.nanoTime()}"
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
        // subscribed before the task is written. first then waits for the first non-empty list
        // instead of taking an initial empty one.
        val tasks = async(start = CoroutineStart.UNDISPATCHED) {
            repo.observeClientWorkflowTasks(clientId).first { it.isNotEmpty() }
        }
        val projectId = repo.createProject(Project(title = "Brand film", clientId = clientId))
        repo.createTask(ProjectTask(projectId = projectId, clientId = clientId, title = "Storyboard", status = TaskStatus.REVIEW))
        repo.saveFileRecord(FileItem(name = "board.pdf", projectId = projectId, clientId = clientId, isDeliverable = true))

        assertEquals(listOf(projectId), repo.observeClientProjects(clientId).first().map { it.id })
        val task = tasks.await().single()
        assertEquals(listOf("Storyboard", projectId), listOf(task.title, task.projectId))
        assertEquals(TaskStatus.REVIEW, task.status)
        val file = repo.observeFiles(AppUser(id = clientId), listOf(UserRole.CLIENT)).first().single()
        assertEquals("board.pdf", file.name)
        assertTrue(file.isDeliverable)
    }
}
