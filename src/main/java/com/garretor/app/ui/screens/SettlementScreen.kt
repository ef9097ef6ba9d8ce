/*
 * Shows who must pay whom to settle a trip's expenses. The screen loads the trip, its expenses and
 * each expense's beneficiaries through TripDetailViewModel. It turns each expense that has
 * beneficiaries into an ExpenseShareInfo and passes that list to calculatePairwiseSettlements. The
 * resulting Settlement list drives the whole screen: a spinner while isLoading is set, an all-even
 * message when the list is empty, and otherwise a summary card followed by one SettlementCard per
 * transfer. The top bar can send the same numbered text to an Android share chooser through
 * shareSettlement or copy it to the clipboard, with names resolved by the view model's
 * getParticipantName.
 */
package com.garretor.app.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garretor.app.data.ExpenseShareInfo
import com.garretor.app.data.Settlement
import com.garretor.app.data.calculatePairwiseSettlements
import com.garretor.app.ui.theme.CreamSurface
import com.garretor.app.ui.theme.DarkBrown
import com.garretor.app.ui.theme.MoneyGreen
import com.garretor.app.viewmodel.TripDetailViewModel
import java.math.BigDecimal

/**
 * Entry point for one trip. The default viewModel() argument returns the view model scoped to the
 * current ViewModelStoreOwner, so a caller may pass its own instance to share already loaded
 * state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettlementScreen(
    tripId: Long,
    onNavigateBack: () -> Unit,
    viewModel: TripDetailViewModel = viewModel()
) {

    // Each collectAsState turns a view-model flow into Compose state, so any new emission
    // recomposes this screen and re-keys the remember blocks below.
    val trip by viewModel.currentTrip.collectAsState()

    val expenses by viewModel.expenses.collectAsState()

    // Keyed by expense id, each entry holds the ids of the participants who share that expense; an
    // expense with no entry counts as having no beneficiaries.
    val expenseParticipantsMap by viewModel.expenseParticipantsMap.collectAsState()
    val participants by viewModel.participants.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // Read once per composition and used only to point the back arrow toward the start edge.
    val layoutDir = LocalLayoutDirection.current
    val context = LocalContext.current
    

    // Keyed on tripId, so the three loads run on first composition and again only if a different
    // trip id is passed; recompositions alone do not repeat them.
    LaunchedEffect(tripId) {
        viewModel.loadTrip(tripId)
        viewModel.loadExpenses(tripId)
        viewModel.loadExpenseParticipantsContinuous(tripId)
    }
    

    // Expenses without any beneficiaries are left out of the settlement
    val expenseShareInfoList = remember(expenses, expenseParticipantsMap) {
        expenses.mapNotNull { expense ->
            val beneficiaryIds = expenseParticipantsMap[expense.id] ?: emptyList()
            if (beneficiaryIds.isNotEmpty()) {
                // Argument order is payer, beneficiaries, then amount. The amount goes through its
                // string form, so a Double of 0.1 becomes exactly 0.1 rather than the long binary
                // expansion the Double constructor would keep.
                ExpenseShareInfo(
                    expense.paidByParticipantId,
                    beneficiaryIds,
                    BigDecimal(expense.amount.toString())
                )
            } else null
        }
    }

    // Recomputed when the list of share infos changes, or the participants whose names the rows
    // show. That list is itself remembered against expenses and the participants map.
    val settlements = remember(expenseShareInfoList, participants) {
        // Every transfer this produces is rendered below in the same order, both as list rows and
        // as numbered lines in the shared and copied text.
        calculatePairwiseSettlements(expenseShareInfoList)
    }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "🔄 التصفية",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // In right-to-left layouts the start edge is on the right, so "→" is shown
                        // there and "←" otherwise.
                        Text(
                            if (layoutDir == LayoutDirection.Rtl) "→" else "←",
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                },
                actions = {
                    if (settlements.isNotEmpty()) {
                        // Read here because composition locals can only be read during
                        // composition, not inside the click lambda that later uses the clipboard.
                        val clipboardManager = LocalClipboardManager.current

                        // This text is rebuilt on every recomposition of the actions slot. It is
                        // only used by the copy button, while the share button builds its text
                        // separately in shareSettlement.
                        val shareText = buildString {
                            appendLine("💰 مصاريفي - تصفية الرحلة")
                            appendLine("📋 ${trip?.name ?: ""}")
                            appendLine("─".repeat(25))
                            appendLine()
                            // Lines are numbered from 1, and each transfer takes two lines: the
                            // two names, then the amount with two decimals. For example, an amount
                            // of 33.3333 prints as 33.33.
                            settlements.forEachIndexed { index, settlement ->
                                val fromName = viewModel.getParticipantName(settlement.fromParticipantId)
                                val toName = viewModel.getParticipantName(settlement.toParticipantId)
                                // The currency falls back to "$" while the trip has not loaded yet
                                // or is null. The same fallback is used everywhere else on the
                                // screen.
                                val currency = trip?.currencySymbol ?: "$"
                                appendLine("${index + 1}. $fromName ← $toName")
                                appendLine("   💵 ${"%.2f".format(settlement.amount.toDouble())} $currency")
                            }
                            appendLine()
                            appendLine("─".repeat(25))
                            // This total is summed as Doubles, while the share button and the
                            // summary card add up BigDecimal values.
                            val totalTransferred = settlements.sumOf { it.amount.toDouble() }
                            appendLine("📊 الإجمالي: ${"%.2f".format(totalTransferred)} ${trip?.currencySymbol ?: "$"}")
                            appendLine()
                            appendLine("بواسطة تطبيق مصاريفي 📱")
                        }

                        // Sharing passes the BigDecimal total, found by folding from zero. For
                        // example, transfers of 10.50 and 4.25 give 14.75.
                        TextButton(onClick = {
                            shareSettlement(
                                context = context,
                                tripName = trip?.name ?: "رحلة",
                                currency = trip?.currencySymbol ?: "$",
                                settlements = settlements,
                                getParticipantName = { id -> viewModel.getParticipantName(id) },
                                totalAmount = settlements.fold(BigDecimal.ZERO) { acc, s -> acc + s.amount }
                            )
                        }) {
                            Text("📤", style = MaterialTheme.typography.titleLarge)
                        }

                        // Copies the prebuilt text and confirms with a short toast. Nothing else
                        // is changed.
                        TextButton(onClick = {
                            clipboardManager.setText(AnnotatedString(shareText))
                            Toast.makeText(context, "✅ تم نسخ التصفية!", Toast.LENGTH_SHORT).show()
                        }) {
                            Text("📋", style = MaterialTheme.typography.titleLarge)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    navigationIconContentColor = DarkBrown,
                    titleContentColor = DarkBrown,
                    actionIconContentColor = DarkBrown
                )
            )
        }
    ) { paddingValues ->
        if (isLoading) {

            // Shown until the trip's expenses first load. A trip with no expenses, or whose
            // expenses have no beneficiaries, then falls through to the all-even state.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else if (settlements.isEmpty()) {

            // Reached when loading has finished and no transfers came back, either because all
            // balances are even or because no expense qualified.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(100.dp),
                        tint = MoneyGreen
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "الجميع متعادل ✅",
                        style = MaterialTheme.typography.headlineSmall,
                        color = MoneyGreen
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "لا توجد تحويلات مطلوبة",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "جميع المشاركين متعادلون في المصاريف 🎉",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                }
            }
        } else {

            // The list has one header item followed by one row per settlement, padded by the
            // Scaffold insets so it does not sit under the top bar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Summary card showing how many payments are needed and their combined total.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "للتوصل إلى التوازن الكامل",
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The count picks the Arabic singular wording only when it is exactly
                            // 1; every other count, including 2, uses the plural wording.
                            Text(
                                text = "تحتاج فقط ${settlements.size} ${if (settlements.size == 1) "عملية دفع" else "عمليات دفع"}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            val summaryCurrency = trip?.currencySymbol ?: "$"
                            // The total here is a BigDecimal fold, converted to Double only for
                            // "%.2f" formatting.
                            Text(
                                text = "الإجمالي: ${"%.2f".format(settlements.fold(BigDecimal.ZERO) { acc, s -> acc + s.amount }.toDouble())} $summaryCurrency",
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
                
                // Names are looked up through the view model on each composition of a row, so a
                // later participant load updates the names shown.
                items(settlements) { settlement ->
                    val currency = trip?.currencySymbol ?: "$"
                    SettlementCard(
                        settlement = settlement,
                        fromName = viewModel.getParticipantName(settlement.fromParticipantId),
                        toName = viewModel.getParticipantName(settlement.toParticipantId),
                        currency = currency
                    )
                }
            }
        }
    }
}

/**
 * Renders one transfer as a single row. The payer's name is in the error color, the receiver's in
 * MoneyGreen, and the formatted amount sits at the end.
 */
@Composable
fun SettlementCard(
    settlement: Settlement,
    fromName: String,
    toName: String,
    currency: String
) {
    // Shadow, clip and card shape all use the same 12dp rounded shape, so the shadow outline and
    // the clipped corners match the card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 1.dp,
                shape = RoundedCornerShape(12.dp)
            )
            .clip(RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = CreamSurface
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            Icon(
                imageVector = Icons.Default.ArrowForward,
                contentDescription = null,
                modifier = Modifier.padding(end = 12.dp),
                tint = MaterialTheme.colorScheme.primary
            )

            // weight(1f) gives the names column all the width left after the icon and the amount,
            // which keeps the amount at the end edge.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Payer, arrow and receiver are separate Texts so each name can carry its own
                    // color.
                    Text(
                        text = fromName,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.error
                    )
                    Text(
                        text = " ← ",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = toName,
                        style = MaterialTheme.typography.titleSmall,
                        color = MoneyGreen
                    )
                }
                Text(
                    text = "يدفع",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Amounts always show two decimals, using the same "%.2f" rounding as the shared text.
            Text(
                text = "${"%.2f".format(settlement.amount.toDouble())} $currency",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Builds the share text from the given values only; the caller resolves the trip name, the
 * currency and the name lookup, so this function never touches the view model.
 */
private fun shareSettlement(
    context: Context,
    tripName: String,
    currency: String,
    settlements: List<Settlement>,
    getParticipantName: (Long) -> String,
    totalAmount: BigDecimal
) {
    // The layout matches the clipboard text line for line: a header, the trip name, a separator,
    // the numbered transfers, a separator, the total and a footer.
    val shareText = buildString {
        appendLine("💰 مصاريفي - تصفية الرحلة")
        appendLine("📋 $tripName")
        appendLine("─".repeat(25))
        appendLine()
        // getParticipantName is called twice per settlement, once for the payer and once for the
        // receiver.
        settlements.forEachIndexed { index, settlement ->
            val fromName = getParticipantName(settlement.fromParticipantId)
            val toName = getParticipantName(settlement.toParticipantId)
            appendLine("${index + 1}. $fromName ← $toName")
            appendLine("   💵 ${"%.2f".format(settlement.amount.toDouble())} $currency")
        }
        appendLine()
        appendLine("─".repeat(25))
        // Uses the total passed in by the caller instead of summing the settlements again.
        appendLine("📊 الإجمالي: ${"%.2f".format(totalAmount.toDouble())} $currency")
        appendLine()
        appendLine("بواسطة تطبيق مصاريفي 📱")
    }
    // A plain-text ACTION_SEND. The subject extra carries the trip name for targets such as email
    // that use it.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
        putExtra(Intent.EXTRA_SUBJECT, "تصفية مصاريف - $tripName")
    }
    // createChooser makes the system show the app picker on each share instead of going straight
    // to a default handler.
    context.startActivity(
        Intent.createChooser(intent, "مشاركة التصفية")
    )
}
