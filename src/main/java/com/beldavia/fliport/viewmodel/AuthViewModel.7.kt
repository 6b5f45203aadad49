package com.beldavia.fliport.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldavia.fliport.data.FirebaseRepository
import com.beldavia.fliport.data.PreferencesRepository
import com.beldavia.fliport.model.AccessRequest
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.ProjectTask
import com.beldavia.fliport.model.Quote
import com.beldavia.fliport.model.TaskStatus
import com.beldavia.fliport.model.UserRole
import com.beldavia.fliport.model.UserStatus
import com.beldavia.fliport.util.EmailTemplates
import com.google.firebase.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs      = PreferencesRepository(application)
    private val firebase   = FirebaseRepository()

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)

    // The quote the current onboarding submission starts from, if any.
    private val _preSignupQuote = MutableStateFlow<Quote?>(null)

    // ──────────────────────────────────────────────────────────────────────
    // ONBOARDING SUBMISSION  (create/recover account → project → workflow → request)
    // ──────────────────────────────────────────────────────────────────────

    fun submitOnboarding(
        firstName: String,
        lastName: String,
        title: String,
        phone: String,
        email: String,
        brandName: String,
        serviceCategory: String,
        projectBrief: String,
        projectDate: String,
        popFileUri: Uri?
    ) {
        viewModelScope.launch {
            _state.value = AuthState.Loading

            val fullName = "$firstName $lastName".trim()
            val emailL = email.trim().lowercase()
            val tempPassword = generateTempPassword()

            // Create the auth account first. If the email is already in use,
            // sign in anonymously and recover the existing client's uid.
            val registered = firebase.createClientAccount(emailL, tempPassword)
            var recoveredClient: AppUser? = null
            val uid = if (registered.isSuccess) {
                registered.getOrThrow()
            } else if (registered.exceptionOrNull()?.message?.contains("already in use", ignoreCase = true) == true) {
                runCatching { firebase.signInAnonymously() }
                recoveredClient = runCatching { firebase.getUserByEmail(emailL) }.getOrNull()
                val senderUid = recoveredClient?.id
                    ?: runCatching { firebase.getClientUidByEmail(emailL) }
                        .getOrElse { err ->
                            _state.value = AuthState.Error(err.message ?: "Could not recover existing account.")
                            return@launch
                        }
                senderUid
            } else {
                _state.value = AuthState.Error(
                    registered.exceptionOrNull()?.message ?: "Account creation failed"
                )
                return@launch
            }

            // A recovered client keeps its profile; a new one gets a pending
            // client profile.
            val clientUser = recoveredClient ?: AppUser(
                id = uid,
                name = fullName,
                email = emailL,
                company = brandName,
                role = UserRole.CLIENT,
                status = UserStatus.PENDING,
                avatarInitials = listOf(firstName, lastName)
                    .mapNotNull { it.firstOrNull()?.toString() }
                    .joinToString("")
            )
            if (recoveredClient == null) {
                runCatching { firebase.createUser(clientUser) }
            }

            // 1. Create the project, from the pre-signup quote if there is one
            val sourceQuote = _preSignupQuote.value
            val projTitle = if (serviceCategory.isNotBlank()) "$brandName#$serviceCategory" else brandName
            val dueDate = sourceQuote?.estimatedDays
                ?.takeIf { it > 0 }
                ?.let {
                    val cal = java.util.Calendar.getInstance()
                    cal.add(java.util.Calendar.DAY_OF_YEAR, it)
                    com.google.firebase.Timestamp(cal.time)
                }
            val project = Project(
                title = projTitle,
                clientId = uid,
                clientName = fullName,
                status = ProjectStatus.ACTIVE,
                deadline = projectDate,
                dueDate = dueDate,
                shortDescription = projectBrief
            )
            val quoteId = sourceQuote?.id
            val projectResult = runCatching {
                if (!quoteId.isNullOrBlank())
                    firebase.createProjectFromQuote(project, quoteId)
                else
                    firebase.createProject(project)
            }
            projectResult.exceptionOrNull()?.let {
                _state.value = AuthState.Error(
                    it.message ?: "This quotation or invoice could not be used."
                )
                return@launch
            }
            val projectId = projectResult.getOrThrow()

            // 2. Further project setup runs in the background
            if (projectId.isNotBlank()) {
                viewModelScope.launch(Dispatchers.IO) {
                    setUpOnboardingProject(fullName, brandName, projectId, projTitle, uid)
                }
            }

            // 3. Find the workflow tasks: from the matching catalogue service,
            //    else a built-in set for website/animation only
            val catKey = serviceCategory.trim().lowercase()
            val catalogMatch = services.value.firstOrNull { svc ->
                val svcTitle = svc.title.trim().lowercase()
                svcTitle.contains(catKey) || catKey.contains(svcTitle)
            }
            val catalogueTemplatelist = catalogMatch
                ?.taskTemplates
                ?.takeIf { it.isNotEmpty() }
            val predefinedCatTasks = catalogueTemplatelist
                ?: when (catKey) {
                "website" -> listOf("Requirements & Brief",
                    "Wireframes & Sitemap",
                    "Design Mockups",
                    "Development \u00e2\u20ac\u201d Backend",
                    "Development \u00e2\u20ac\u201d Frontend",
                    "Design Approval",
                    "Final Payment",
                    "Content Upload",
                    "Testing & QA",
                    "Client Review & Approval",
                    "Launch & Delivery"
                )
                "animation" -> listOf(
                    "Script Upload",
                    "Character Design",
                    "Environmental Design",
                    "Animation Stage",
                    "Demo Animation Approval",
                    "Coloring and Lighting",
                    "Final Render",
                    "Compositing",
                    "Approval",
                    "Delivery")
                else -> emptyList()
            }

            if (predefinedCatTasks.isNotEmpty() && projectId.isNotBlank()) {
                val taskList = predefinedCatTasks.mapIndexed { i, taskTitle ->
                    ProjectTask(
                        projectId = projectId,
                        projectTitle = projTitle,
                        clientId = uid,
                        title = taskTitle,
                        status = TaskStatus.TODO,
                        milestone = "studio",
                        position = i
                    )
                }
                runCatching { firebase.createClientTasks(taskList) }
            }

            // 4. Upload the proof of payment, if any, and file the access request

            val popUrl = popFileUri?.let {
                runCatching { firebase.uploadPopFile(uid, it) }.getOrDefault("")
            } ?: ""
            val request = AccessRequest(
                name = fullName,
                email = emailL,
                company = brandName,
                title = title,
                phone = phone,
                serviceCategory = serviceCategory,
                projectBrief = projectBrief,
                projectDate = projectDate,
                userId = uid,
                accountPassword = tempPassword,
                popSubmitted = true,
                popUrl = popUrl,
                createdAt = Timestamp.now()
            )
            runCatching { firebase.submitAccessRequest(request) }
                .onSuccess {
                    prefs.saveSession(uid, "CLIENT")
                    _state.value = AuthState.OnboardingComplete(emailL, projectId, uid, projTitle, fullName)
                    val settings = adminSettings.value
                    maybeEmail(
                        settings.notifyAdminOnSignup,
                        settings.adminEmails,
                        EmailTemplates.newSignup(settings.studioName, fullName, emailL, serviceCategory, projectBrief)
                    )
                }
                .onFailure {
                    _state.value = AuthState.Error(it.message ?: "Submission failed. Please try again.")
                }
        }
    }
}
