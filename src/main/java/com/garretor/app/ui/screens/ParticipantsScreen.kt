/*
 * Shows a trip's participants with their balances, lets the user add a participant by name, and
 * asks before deleting one, blocking the delete when the participant has linked expenses.
 * ParticipantsScreen collects participants, balances and expenses from TripDetailViewModel as
 * state, and a LaunchedEffect keyed on tripId asks the view model to load them. Tapping delete on
 * a ParticipantCard stores the target and runs hasExpenses in a coroutine. It then opens either a
 * warning dialog or a confirmation dialog, and only the confirmation path calls deleteParticipant.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garretor.app.ui.theme.CreamSurface
import com.garretor.app.ui.theme.DarkBrown
import com.garretor.app.ui.theme.GoldAccent
import com.garretor.app.viewmodel.TripDetailViewModel
import kotlinx.coroutines.launch
import java.math.BigDecimal

/**
 * شاشة إدارة المشاركين في الرحلة.
 *
 * عرض قائمة المشاركين مع الأرصدة،
 * إضافة مشارك جديد، وحذف مشارك موجود (مع فحص الأمان).
 *
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParticipantsScreen(
    tripId: Long,
    onNavigateBack: () -> Unit,
    viewModel: TripDetailViewModel = viewModel()
) {
    // Each collectAsState recomposes the screen when the view model's flow emits, so the list,
    // summary and balances refresh after loads, additions and deletions without any manual refresh
    // here.
    val participants by viewModel.participants.collectAsState()
    val participantBalances by viewModel.participantBalances.collectAsState()
    val expenses by viewModel.expenses.collectAsState()

    // The scope is tied to this composition, which lets the suspend hasExpenses call run from a
    // click handler; work still pending is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var newParticipantName by remember { mutableStateOf("") }
    // nameError is only set by the add button and is cleared on the next keystroke, so the "name
    // required" hint appears only after a blank submit.
    var nameError by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // participantToDelete, showDeleteDialog and deleteErrorMessage work together: a dialog needs
    // both the flag and a non-null target, and the message picks between the warning dialog and
    // the confirmation dialog.
    var participantToDelete by remember { mutableStateOf<com.garretor.app.data.entity.ParticipantEntity?>(null) }
    var deleteErrorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on tripId, so the three loads run once on entry and again only if a different trip id
    // is passed, not on every recomposition.
    LaunchedEffect(tripId) {
        viewModel.loadTrip(tripId)
        viewModel.loadExpenses(tripId)
        viewModel.loadExpenseParticipantsContinuous(tripId)
    }

    // The Scaffold's paddingValues are applied to the LazyColumn so the first item is not drawn
    // under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("المشاركون") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The auto-mirrored ArrowBack already points toward the start edge in
                        // both RTL and LTR layouts.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "رجوع"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    navigationIconContentColor = DarkBrown,
                    titleContentColor = DarkBrown
                )
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // حقل إضافة مشارك جديد
            item {
                // weight(1f) gives the text field all width left after the button takes its
                // natural size.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Resetting nameError on every change hides the error as soon as the user
                    // edits after a failed add.
                    OutlinedTextField(
                        value = newParticipantName,
                        onValueChange = {
                            newParticipantName = it
                            nameError = false
                        },
                        label = { Text("الاسم") },
                        singleLine = true,
                        isError = nameError,
                        supportingText = {
                            if (nameError) {
                                Text("الاسم مطلوب")
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp)
                    )
                    // A name that is empty or only whitespace, such as "   ", sets the error and
                    // returns without calling the view model. Otherwise the trimmed name is sent,
                    // so "  x  " is stored as "x", and the field is emptied. Duplicate names are
                    // not checked here.
                    FilledTonalButton(
                        onClick = {
                            if (newParticipantName.isBlank()) {
                                nameError = true
                                // The labelled return leaves only the onClick lambda, skipping the
                                // add and the field reset.
                                return@FilledTonalButton
                            }
                            viewModel.addParticipant(tripId, newParticipantName.trim())
                            newParticipantName = ""
                            nameError = false
                        },
                        shape = MaterialTheme.shapes.small
                    ) {
                        // The icon has no content description because the "إضافة" text beside it
                        // already labels the button.
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = null,
                            modifier = Modifier.padding(end = 4.dp)
                        )
                        Text("إضافة")
                    }
                }
            }

            // ── Summary Card ──────────────────────────────────────
            if (participants.isNotEmpty()) {
                // The sum covers every loaded expense for the trip. The card only appears once at
                // least one participant exists, and with no expenses it shows a total of zero.
                val totalExpenses = expenses.sumOf { it.amount }
                item {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = GoldAccent)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = "ملخص المشاركين",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "عدد المشاركين: ${participants.size}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // "%,.2f" adds grouping separators and two decimals, so 1234.5 becomes
                            // 1,234.50 under a comma-grouping locale. No locale is passed, so
                            // separators and digits follow the device's default locale.
                            Text(
                                text = "إجمالي المصاريف: ${String.format("%,.2f", totalExpenses)}",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // قائمة المشاركين
            items(participants, key = { it.id }) { participant ->
                val balance = participantBalances.find { it.participantId == participant.id }
                // The balance is matched by participantId, and find yields null when no entry
                // exists, so the card then shows only the name. canDelete is false when one
                // participant remains, so the last participant can never be deleted from this
                // screen.
                ParticipantCard(
                    participant = participant,
                    balance = balance,
                    canDelete = participants.size > 1,
                    onDelete = {
                        participantToDelete = participant
                        scope.launch {
                            // The target is set before the coroutine starts, so the dialog has it
                            // once showDeleteDialog turns on. Both branches open a dialog and
                            // differ only in the message, and each tap overwrites any message left
                            // from an earlier tap.
                            if (viewModel.hasExpenses(participant.id)) {
                                deleteErrorMessage = "لا يمكن حذف المشارك «${participant.name}» لأنه مرتبط بمصروفات حالية. يجب حذف المصروفات المرتبطة به أولاً."
                                showDeleteDialog = true
                            } else {
                                deleteErrorMessage = null
                                showDeleteDialog = true
                            }
                        }
                    }
                )
            }
        }

        // حوار تأكيد الحذف
        if (showDeleteDialog && participantToDelete != null) {
            // With a message present, the dialog offers only an acknowledgement. Confirming or
            // dismissing clears the flag and target, and no delete happens.
            if (deleteErrorMessage != null) {
                AlertDialog(
                    onDismissRequest = {
                        showDeleteDialog = false
                        participantToDelete = null
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            showDeleteDialog = false
                            participantToDelete = null
                        }) { Text("حسناً") }
                    },
                    icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                    title = { Text("لا يمكن حذف المشارك") },
                    text = { deleteErrorMessage?.let { Text(it) } }
                )
            } else {
                // The confirm button deletes the stored entity before clearing state, because the
                // reset nulls participantToDelete. Cancel and an outside tap only clear the state.
                AlertDialog(
                    onDismissRequest = {
                        showDeleteDialog = false
                        participantToDelete = null
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            participantToDelete?.let { viewModel.deleteParticipant(it) }
                            showDeleteDialog = false
                            participantToDelete = null
                        }) { Text("حذف") }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            showDeleteDialog = false
                            participantToDelete = null
                        }) { Text("إلغاء") }
                    },
                    icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                    title = { Text("حذف المشارك") },
                    text = {
                        Text("هل أنت متأكد من حذف المشارك \"${participantToDelete?.name}\"؟")
                    }
                )
            }
        }
    }
}

/**
 * بطاقة مشارك واحد.
 *
 */
@Composable
fun ParticipantCard(
    participant: com.garretor.app.data.entity.ParticipantEntity,
    balance: com.garretor.app.viewmodel.ParticipantBalance?,
    canDelete: Boolean,
    onDelete: () -> Unit
) {
    // The shadow and the clip use the same 12dp shape as the card, so the shadow follows the
    // rounded corners instead of a square outline.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 1.dp, shape = RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = CreamSurface
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.padding(end = 12.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // weight(1f) lets the name and balance column fill the space between the person icon
            // and the delete button, which keeps the button at the end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = participant.name,
                    style = MaterialTheme.typography.titleSmall
                )
                if (balance != null) {
                    // The sign chooses the wording. A positive balance gets the "له" prefix and a
                    // negative one gets "عليه" with its absolute value, so -12.5 shows as "عليه
                    // 12.50". The comparison operators call BigDecimal.compareTo, which ignores
                    // scale, so 0.00 falls through to "متعادل".
                    val balanceText = when {
                        balance.balance > BigDecimal.ZERO -> "له ${String.format("%.2f", balance.balance.toDouble())}"
                        balance.balance < BigDecimal.ZERO -> "عليه ${String.format("%.2f", balance.balance.abs().toDouble())}"
                        else -> "متعادل"
                    }
                    Text(
                        text = balanceText,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // When canDelete is false, the button ignores taps and the icon is tinted at 38% alpha
            // of onSurfaceVariant instead of the error color, so it looks disabled.
            IconButton(
                onClick = onDelete,
                enabled = canDelete
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "حذف",
                    tint = if (canDelete) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                    }
                )
            }
        }
    }
}
