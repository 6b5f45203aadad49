/*
 * Builds the admin's project list and its two-step create-project wizard. AdminProjectsScreen and
 * AdminProjectsTab differ only in their header and in whether a view-as-client callback is given,
 * and both hand off to AdminProjectsContent. That content shows either the detail of the open
 * project or the list, and the + button opens CreateProjectDialog. The dialog keeps every wizard
 * field in remembered MutableState objects and hands them down to CreateProjectDialogContent,
 * which reads and writes them directly. On each recomposition the dialog rebuilds a Project from
 * those fields, and the final button sends it to one of three AdminViewModel.createProject calls
 * before closing the dialog.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.model.AppUser
import com.beldavia.fliport.model.Project
import com.beldavia.fliport.model.ProjectStatus
import com.beldavia.fliport.model.Service
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.success
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.DrawerState
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.beldavia.fliport.model.PAYMENT_METHODS
import com.beldavia.fliport.ui.components.EmptyState
import com.beldavia.fliport.ui.components.FlipportListCard
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surface
import com.beldavia.fliport.viewmodel.AdminViewModel
import com.beldavia.fliport.viewmodel.createProject
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

// ─────────────────────────────────────────────────────────────────────────────
// AdminProjectsScreen
// ─────────────────────────────────────────────────────────────────────────────
@Composable
internal fun CreateProjectDialogContent(
    step: MutableState<Int>, services: List<Service>, onCreateWithService: ((Project, Service, Double, Double, String, String, String) -> Unit)?,
    title: MutableState<String>, projectDueLabel: String, showProjectDuePicker: MutableState<Boolean>,
    clientExpanded: MutableState<Boolean>, selectedClientName: MutableState<String>, clients: List<AppUser>,
    selectedClientId: MutableState<String>, serviceExpanded: MutableState<Boolean>, selectedService: MutableState<Service?>,
    statusExpanded: MutableState<Boolean>, status: MutableState<ProjectStatus>, totalDouble: Double, remaining: Double,
    invoiceTotal: MutableState<String>, invoicePaid: MutableState<String>, methodExpanded: MutableState<Boolean>,
    invoiceMethod: MutableState<String>, invoiceDelivery: MutableState<String>, showDeliveryPicker: MutableState<Boolean>,
    invoiceNotes: MutableState<String>, onDismiss: () -> Unit, builtProject: Project, paidDouble: Double,
    onCreateWithInvoice: ((Project, Double, Double, String, String, String) -> Unit)?, onCreate: (Project) -> Unit
) {
    // Every field arrives as a MutableState owned by CreateProjectDialog, so writes made here,
    // such as step.value = 2, survive switching steps and drive the caller's recomposition. The
    // values that are not MutableState (totalDouble, paidDouble, remaining, builtProject,
    // projectDueLabel) are worked out fresh by the caller on each pass.
    Column(modifier = Modifier.padding(24.dp)) {

        // ── Step indicator ───────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each entry pairs a step number with its label. On step 2, entry 1 is done (step 2 >
            // 1) and entry 2 is active (2 == 2). On step 1, entry 1 is active and entry 2 is
            // neither.
            listOf(1 to "Project Details", 2 to "Payment").forEachIndexed { idx, (num, label) ->
                val active = step.value == num
                val done = step.value > num
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier.size(22.dp).background(
                            if (done || active) orange else Color(0xFFE0E0E0), CircleShape
                        ),
                        contentAlignment = Alignment.Center
                    ) {
                        // A passed step shows a check in place of its number. With only two steps,
                        // just step 1 can ever show it.
                        if (done) Icon(Icons.Default.Check, null, Modifier.size(13.dp), Color.Black)
                        else Text(
                            "$num",
                            fontSize = 11.sp,
                            color = if (active) Color.Black else Color(0xFF888888),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(
                        label,
                        fontSize = 11.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                        color = if (active) ink else inkMute
                    )
                }
                // The divider is added only after the first entry, so it sits between the two
                // labels. Its weight of 0.3 against 1 for each label keeps it short.
                if (idx == 0) HorizontalDivider(modifier = Modifier.weight(0.3f), color = Color(0xFFE0E0E0))
            }
        }
        Spacer(Modifier.height(16.dp))
        // The heading and the hint below it follow the same step value as the indicator.
        Text(
            if (step.value == 1) "New Project" else "Payment & Invoice",
            color = ink, fontSize = 18.sp, fontWeight = FontWeight.Black
        )
        Text(
            if (step.value == 1) "Fill in the project details below."
            else "Create an invoice for this project.",
            color = inkMute, fontSize = 12.sp
        )
        Spacer(Modifier.height(16.dp))

        // The slide direction comes from comparing steps. Going 1→2 makes targetState >
        // initialState, so the new page slides in from the right (offset = full width) and the old
        // page leaves to the left; Back mirrors this. During the transition both pages are
        // composed, each with its own currentStep, and that is the value passed to
        // CreateProjectStepContent rather than step.value.
        AnimatedContent(
            targetState = step.value,
            transitionSpec = {
                if (targetState > initialState) {
                    slideInHorizontally { it } + fadeIn() togetherWith
                            slideOutHorizontally { -it } + fadeOut()
                } else {
                    slideInHorizontally { -it } + fadeIn() togetherWith
                            slideOutHorizontally { it } + fadeOut()
                }
            },
            label = "step"
        ) { currentStep ->
            CreateProjectStepContent(
                services, onCreateWithService, title, projectDueLabel, showProjectDuePicker, clientExpanded,
                selectedClientName, clients, selectedClientId, serviceExpanded, selectedService, statusExpanded,
                status, totalDouble, remaining, invoiceTotal, invoicePaid, methodExpanded, invoiceMethod,
                invoiceDelivery, showDeliveryPicker, invoiceNotes,
            )(this, currentStep)
        }

        Spacer(Modifier.height(20.dp))
        // Only the action row switches instantly; the page content above it animates.
        if (step.value == 1) {
            // ── Step 1 actions ───────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only calls onDismiss. The fields live in the dialog's remember calls, so
                // closing it drops whatever was entered. Next stays disabled until the title has
                // non-blank text and a client id has been chosen.
                TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Cancel", color = inkMute) }
                Button(
                    onClick = { step.value = 2 },
                    modifier = Modifier.weight(2f),
                    enabled = title.value.isNotBlank() && selectedClientId.value.isNotEmpty(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
                    elevation = ButtonDefaults.buttonElevation(0.dp)
                ) { Text("Next: Payment →", fontWeight = FontWeight.Bold, color = Color.Black) }
            }
        } else {
            // ── Step 2 actions ───────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Back only sets the step, so all fields entered on either page are kept.
                TextButton(onClick = { step.value = 1 }, modifier = Modifier.weight(1f)) {
                    Text("← Back", color = inkMute)
                }
                // The branches are tried in order. With a service chosen and onCreateWithService
                // given, that path is used even when the total is 0. Otherwise an invoice is
                // created only if onCreateWithInvoice is given and the parsed total is above 0. In
                // every other case the project is created alone. For example, with no service and
                // a total of "abc", totalDouble is 0.0, so onCreate runs and the paid, method,
                // delivery and notes values are not sent.
                Button(
                    onClick = {
                        if (selectedService.value != null && onCreateWithService != null) {
                            // selectedService.value is checked non-null in the condition just
                            // above, within the same click.
                            onCreateWithService(
                                builtProject, selectedService.value!!, totalDouble, paidDouble,
                                invoiceMethod.value, invoiceDelivery.value, invoiceNotes.value
                            )
                        } else if (onCreateWithInvoice != null && totalDouble > 0) {
                            onCreateWithInvoice(
                                builtProject, totalDouble, paidDouble,
                                invoiceMethod.value, invoiceDelivery.value, invoiceNotes.value
                            )
                        } else {
                            // This path carries only the project, with no payment data.
                            onCreate(builtProject)
                        }
                    },
                    modifier = Modifier.weight(2f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = success, contentColor = Color.White),
                    elevation = ButtonDefaults.buttonElevation(0.dp)
                ) { Text("Create Project", fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** The projects list as its own screen, with a back arrow. */
@Composable
fun AdminProjectsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // No view-as-client callback is passed, so the standalone screen shows no eye button on its
    // rows.
    AdminProjectsContent(viewModel, header = { FlipportTopBar("Projects", onBack) }, onViewAsClient = null)
}

/** The shell's projects tab; each project can also be opened in the client's portal. */
@Composable
fun AdminProjectsTab(viewModel: AdminViewModel, drawerState: DrawerState, onViewAsClient: (String, String) -> Unit) {
    // The tab passes onViewAsClient through, which turns on the eye button for each row.
    AdminProjectsContent(viewModel, header = { AdminTabHeader("Projects", drawerState) }, onViewAsClient = onViewAsClient)
}

/**
 * Every project with its client and progress, and the + button of the create-project wizard. A
 * tapped project opens its detail in place of the list; back returns to the list.
 */
@Composable
private fun AdminProjectsContent(
    viewModel: AdminViewModel,
    header: @Composable () -> Unit,
    onViewAsClient: ((String, String) -> Unit)?,
) {
    // Collecting the view model's flow as state recomposes the list, and any open detail, whenever
    // projects change.
    val projects by viewModel.projects.collectAsState()
    // The open project id is kept with rememberSaveable so the open detail survives recreation.
    // The create flag uses plain remember, so the dialog does not reopen after recreation.
    var openProjectId by rememberSaveable { mutableStateOf<String?>(null) }
    var showCreate by remember { mutableStateOf(false) }

    // The detail reads the project from the list, so a new due date shows at once.
    val openProject = projects.firstOrNull { it.id == openProjectId }
    // If the id matches no project, for example after that project is removed, openProject is null
    // and the list shows. The id stays set, though, so the detail reopens if a project with that
    // id returns.
    if (openProject != null) {
        AdminProjectDetailScreen(openProject, viewModel, onBack = { openProjectId = null })
        // Returning early keeps the list, the + button and the create dialog out of composition
        // while a detail is shown.
        return
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        header()
        Box(Modifier.fillMaxSize()) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The empty-state item comes before the trailing spacer, so an empty list still
                // gets the bottom padding.
                if (projects.isEmpty()) {
                    item { EmptyState(Icons.Default.Work, "No projects yet", "Tap + to create the first project") }
                }
                // Keying rows by project id keeps each row's identity when projects are added,
                // removed or reordered.
                items(projects, key = { it.id }) { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            // The subtitle turns the status enum name into readable text, so
                            // ACTIVE shows as "active" and underscores become spaces.
                            FlipportListCard(
                                title = p.title,
                                subtitle = p.clientName + " · " + p.status.name.replace('_', ' ').lowercase(),
                                badge = "${p.progress}%",
                                badgeColor = orange,
                                icon = Icons.Default.Work,
                                leadingAccent = orange,
                                onClick = { openProjectId = p.id },
                            )
                        }
                        // The view model is given the project before the callback receives its
                        // client id and name, so the client view can open on this project.
                        if (onViewAsClient != null) {
                            IconButton(onClick = { viewModel.setAdminViewProject(p); onViewAsClient(p.clientId, p.clientName) }) {
                                Icon(Icons.Default.Visibility, "View as client", tint = inkMute)
                            }
                        }
                    }
                }
                // The 80dp spacer lets the last card scroll clear of the floating + button.
                item { Spacer(Modifier.height(80.dp)) }
            }
            // The button only raises showCreate; the dialog itself is composed after the Column.
            FloatingActionButton(
                onClick = { showCreate = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                containerColor = orange,
                contentColor = Color.Black,
            ) { Icon(Icons.Default.Add, "New project") }
        }
    }

    // Dismissing, by cancel or after any create call, clears the flag, which removes the dialog
    // and all of its state.
    if (showCreate) CreateProjectDialog(viewModel, onDismiss = { showCreate = false })
}

/** Holds the wizard's fields and date pickers, and hands the finished project to the view model. */
@Composable
private fun CreateProjectDialog(viewModel: AdminViewModel, onDismiss: () -> Unit) {
    // Clients and services are collected here so the dropdowns update if the view model's lists
    // change while the wizard is open.
    val clients by viewModel.clients.collectAsState()
    val services by viewModel.services.collectAsState()
    // The wizard starts on step 1. Every field is held in remember here and passed down as a
    // MutableState, so child composables can write to it.
    val step = remember { mutableStateOf(1) }
    val title = remember { mutableStateOf("") }
    val projectDue = remember { mutableStateOf<Timestamp?>(null) }
    val showProjectDuePicker = remember { mutableStateOf(false) }
    val clientExpanded = remember { mutableStateOf(false) }
    val selectedClientName = remember { mutableStateOf("") }
    val selectedClientId = remember { mutableStateOf("") }
    val serviceExpanded = remember { mutableStateOf(false) }
    val selectedService = remember { mutableStateOf<Service?>(null) }
    val statusExpanded = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf(ProjectStatus.ACTIVE) }
    val invoiceTotal = remember { mutableStateOf("") }
    val invoicePaid = remember { mutableStateOf("") }
    val methodExpanded = remember { mutableStateOf(false) }
    val invoiceMethod = remember { mutableStateOf(PAYMENT_METHODS.first()) }
    val invoiceDelivery = remember { mutableStateOf("") }
    val showDeliveryPicker = remember { mutableStateOf(false) }
    val invoiceNotes = remember { mutableStateOf("") }

    // Text that is empty or not a number parses to 0.0. Entering "1200" and "300" gives a total of
    // 1200.0, a paid amount of 300.0, and a remaining amount of 900.0 passed below. If paid is
    // larger than total, remaining goes negative.
    val totalDouble = invoiceTotal.value.toDoubleOrNull() ?: 0.0
    val paidDouble = invoicePaid.value.toDoubleOrNull() ?: 0.0
    val due = projectDue.value
    // The project is rebuilt from the current field values on every recomposition, so the create
    // handlers always get the latest input. The title is trimmed. dueLabel is "Due " followed by
    // the short month and day, or empty when no date is set. serviceId is empty when no service is
    // chosen.
    val builtProject = Project(
        title = title.value.trim(),
        clientId = selectedClientId.value,
        clientName = selectedClientName.value,
        status = status.value,
        dueDate = due,
        dueLabel = due?.let { "Due " + SimpleDateFormat("MMM d", Locale.US).format(it.toDate()) } ?: "",
        serviceId = selectedService.value?.id ?: "",
    )

    // Turning off the platform default width lets the Surface take 94% of the screen width. The
    // vertical scroll keeps the taller payment page reachable on short screens.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f).verticalScroll(rememberScrollState()),
            shape = RoundedCornerShape(24.dp),
            color = surface,
        ) {
            // Each handler calls the matching createProject overload and then closes the dialog.
            // The label passed for display includes the year, unlike dueLabel on the project.
            // Archived clients are filtered out of the client list.
            CreateProjectDialogContent(
                step, services,
                onCreateWithService = { p, svc, total, paid, method, delivery, notes ->
                    viewModel.createProject(p, svc, total, paid, method, delivery, notes); onDismiss()
                },
                title, due?.let { SimpleDateFormat("MMM d, yyyy", Locale.US).format(it.toDate()) } ?: "", showProjectDuePicker,
                clientExpanded, selectedClientName, clients.filterNot { it.archived }, selectedClientId, serviceExpanded,
                selectedService, statusExpanded, status, totalDouble, totalDouble - paidDouble, invoiceTotal, invoicePaid,
                methodExpanded, invoiceMethod, invoiceDelivery, showDeliveryPicker, invoiceNotes, onDismiss, builtProject,
                paidDouble,
                onCreateWithInvoice = { p, total, paid, method, delivery, notes ->
                    viewModel.createProject(p, null, total, paid, method, delivery, notes); onDismiss()
                },
                onCreate = { p -> viewModel.createProject(p); onDismiss() },
            )
        }
    }

    // The project-due picker starts from the built project. A picked value, or null, goes into
    // projectDue, which updates builtProject's dueDate and dueLabel on the next recomposition.
    if (showProjectDuePicker.value) {
        EditDueDateDialog(builtProject, onDismiss = { showProjectDuePicker.value = false }) {
            projectDue.value = it; showProjectDuePicker.value = false
        }
    }
    // The delivery picker is given an empty Project(). Its result is stored as display text in
    // "MMM d, yyyy" form rather than as a Timestamp, and a null result clears it to an empty
    // string.
    if (showDeliveryPicker.value) {
        EditDueDateDialog(Project(), onDismiss = { showDeliveryPicker.value = false }) {
            invoiceDelivery.value = it?.let { d -> SimpleDateFormat("MMM d, yyyy", Locale.US).format(d.toDate()) } ?: ""
            showDeliveryPicker.value = false
        }
    }
}
