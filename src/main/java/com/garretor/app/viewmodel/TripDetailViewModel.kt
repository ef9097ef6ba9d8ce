package com.garretor.app.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garretor.app.data.GarretorDatabase
import com.garretor.app.data.entity.ExpenseEntity
import com.garretor.app.data.entity.ExpenseParticipantEntity
import com.garretor.app.data.entity.ParticipantEntity
import com.garretor.app.data.entity.TripEntity
import com.garretor.app.data.repository.ExpenseRepository
import com.garretor.app.data.repository.ParticipantRepository
import com.garretor.app.data.repository.TripRepository
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TripDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val database = GarretorDatabase.getDatabase(application)
    val tripRepository = TripRepository(database.tripDao())
    val participantRepository = ParticipantRepository(database.participantDao())
    val expenseRepository = ExpenseRepository(
        database = database,
        expenseDao = database.expenseDao(),
        expenseParticipantDao = database.expenseParticipantDao()
    )

    private val _currentTrip = MutableStateFlow<TripEntity?>(null)
    val currentTrip: StateFlow<TripEntity?> = _currentTrip.asStateFlow()

    private val _participants = MutableStateFlow<List<ParticipantEntity>>(emptyList())
    val participants: StateFlow<List<ParticipantEntity>> = _participants.asStateFlow()

    private val _expenses = MutableStateFlow<List<ExpenseEntity>>(emptyList())
    val expenses: StateFlow<List<ExpenseEntity>> = _expenses.asStateFlow()

    private val _expenseParticipantsRaw = MutableStateFlow<List<ExpenseParticipantEntity>>(emptyList())
    private val _expenseParticipantsMap = _expenseParticipantsRaw.map { list ->
        list.groupBy { it.expenseId }.mapValues { it.value.map { ep -> ep.participantId } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())
    val expenseParticipantsMap: StateFlow<Map<Long, List<Long>>> = _expenseParticipantsMap

    // Each loader sets its own flag once on its first emission; balances are only
    // computed after all three have emitted, so empty initial data isn't shown as a result.
    private val _participantsEmitted = MutableStateFlow(false)
    private val _expensesEmitted = MutableStateFlow(false)
    private val _expenseParticipantsEmitted = MutableStateFlow(false)

    private val _areBalancesReady = combine(
        _participantsEmitted,
        _expensesEmitted,
        _expenseParticipantsEmitted
    ) { p, e, ep -> p && e && ep }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val participantBalances: StateFlow<List<ParticipantBalance>> = combine(
        _participants,
        _expenses,
        _expenseParticipantsMap,
        _areBalancesReady
    ) { participants, expenses, expenseParticipants, isReady ->
        if (!isReady) emptyList() else calculateBalances(participants, expenses, expenseParticipants)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private fun calculateBalances(
        participants: List<ParticipantEntity>,
        expenses: List<ExpenseEntity>,
        expenseParticipants: Map<Long, List<Long>>
    ): List<ParticipantBalance> {
        if (participants.isEmpty()) return emptyList()

        // Total paid per participant
        val paidMap = mutableMapOf<Long, BigDecimal>()
        expenses.forEach { expense ->
            paidMap[expense.paidByParticipantId] =
                (paidMap[expense.paidByParticipantId] ?: BigDecimal.ZERO) +
                BigDecimal(expense.amount.toString())
        }

        // Total share per participant
        // Each expense's amount is divided equally among its beneficiaries.
        // Expenses with no beneficiaries are skipped to avoid dividing by zero.
        // Shares are rounded to 2 decimals with RoundingMode.HALF_UP.
        val shareMap = mutableMapOf<Long, BigDecimal>()
        expenses.forEach { expense ->
            val beneficiaries = expenseParticipants[expense.id]
            if (beneficiaries.isNullOrEmpty()) {
                Log.w("TripDetailViewModel", "calculateBalances: expense.id=${expense.id} has no beneficiaries - skipped")
                return@forEach
            }
            val expenseAmount = BigDecimal(expense.amount.toString())
            val count = beneficiaries.size.toBigDecimal()
            val sharePerPerson = expenseAmount.divide(count, 2, RoundingMode.HALF_UP)
            beneficiaries.forEach { participantId ->
                shareMap[participantId] = (shareMap[participantId] ?: BigDecimal.ZERO) + sharePerPerson
            }
        }

        return participants.map { participant ->
            val paid = paidMap[participant.id] ?: BigDecimal.ZERO
            val share = shareMap[participant.id] ?: BigDecimal.ZERO
            ParticipantBalance(
                participantId = participant.id,
                name = participant.name,
                balance = paid - share
            )
        }
    }

    private var participantJob: Job? = null
    private var expenseJob: Job? = null
    private var expenseParticipantJob: Job? = null

    fun loadTrip(tripId: Long) {
        participantJob?.cancel()
        expenseJob?.cancel()
        expenseParticipantJob?.cancel()
        // Reset emission flags so balances don't display stale results from a previous trip
        _participantsEmitted.value = false
        _expensesEmitted.value = false
        _expenseParticipantsEmitted.value = false
        // Clear all trip-specific data before loading new trip data
        _participants.value = emptyList()
        _expenses.value = emptyList()
        _expenseParticipantsRaw.value = emptyList()
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val trip = tripRepository.getTripById(tripId)
                _currentTrip.value = trip
                participantJob = launch {
                    participantRepository.getParticipantsByTrip(tripId).collect { participants ->
                        _participants.value = participants
                        if (!_participantsEmitted.value) _participantsEmitted.value = true
                    }
                }
            } catch (e: Exception) {
                _error.value = "حدث خطأ أثناء تحميل الرحلة"
                _isLoading.value = false
            }
        }
    }

    fun loadExpenses(tripId: Long) {
        expenseJob?.cancel()
        expenseJob = viewModelScope.launch {
            try {
                expenseRepository.getExpensesByTrip(tripId)
                    .collect { expenses ->
                        _expenses.value = expenses
                        _isLoading.value = false
                        if (!_expensesEmitted.value) _expensesEmitted.value = true
                    }
            } catch (e: Exception) {
                ensureActive() // A load replaced by a newer one is cancelled, not failed.
                _error.value = "حدث خطأ أثناء تحميل المصاريف"
                _isLoading.value = false
            }
        }
    }

    fun loadExpenseParticipantsContinuous(tripId: Long) {
        expenseParticipantJob?.cancel()
        expenseParticipantJob = viewModelScope.launch {
            try {
                expenseRepository.getExpenseParticipantsForTripFlow(tripId).collect { raw ->
                    _expenseParticipantsRaw.value = raw
                    if (!_expenseParticipantsEmitted.value) _expenseParticipantsEmitted.value = true
                }
            } catch (e: Exception) {
                ensureActive() // A load replaced by a newer one is cancelled, not failed.
                _error.value = "حدث خطأ أثناء تحميل بيانات المستفيدين"
            }
        }
    }

    fun clearError() { _error.value = null }

    suspend fun getRecentExpenses(tripId: Long): List<ExpenseEntity> {
        return try {
            database.expenseDao().getRecentExpenses(tripId)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Returns the expense together with its beneficiary IDs
    suspend fun getExpenseWithBeneficiaries(expenseId: Long): Pair<ExpenseEntity?, List<Long>> {
        val expense = expenseRepository.getExpenseById(expenseId)
        if (expense == null) return null to emptyList()
        val participantIds = expenseRepository.getParticipantIdsForExpense(expenseId)
        return expense to participantIds
    }

    suspend fun getParticipantById(participantId: Long): ParticipantEntity? =
        participantRepository.getParticipantById(participantId)

    suspend fun getExpenseById(expenseId: Long): ExpenseEntity? =
        expenseRepository.getExpenseById(expenseId)

    suspend fun getParticipantIdsForExpense(expenseId: Long): List<Long> =
        expenseRepository.getParticipantIdsForExpense(expenseId)

    fun addExpense(
        tripId: Long,
        description: String,
        amount: Double,
        paidByParticipantId: Long,
        date: Long,
        beneficiaryIds: List<Long>,
        category: String? = null
    ) {
        if (description.isBlank()) { _error.value = "يرجى إدخال وصف المصروف"; return }
        if (amount <= 0) { _error.value = "يرجى إدخال مبلغ صحيح"; return }
        if (beneficiaryIds.isEmpty()) { _error.value = "يرجى اختيار مستفيد واحد على الأقل"; return }

        // NonCancellable: the form leaves, and clears this view model, right after calling this.
        viewModelScope.launch(NonCancellable) {
            try {
                val expense = ExpenseEntity(
                    tripId = tripId,
                    description = description.trim(),
                    amount = amount,
                    paidByParticipantId = paidByParticipantId,
                    date = date,
                    category = category
                )
                val expenseId = expenseRepository.insertExpense(expense)
                expenseRepository.insertExpenseParticipants(expenseId, beneficiaryIds)
            } catch (e: Exception) {
                _error.value = "حدث خطأ أثناء حفظ المصروف"
            }
        }
    }

    fun updateExpense(expense: ExpenseEntity, beneficiaryIds: List<Long>) {
        if (expense.description.isBlank()) { _error.value = "يرجى إدخال وصف المصروف"; return }
        if (expense.amount <= 0) { _error.value = "يرجى إدخال مبلغ صحيح"; return }
        if (beneficiaryIds.isEmpty()) { _error.value = "يرجى اختيار مستفيد واحد على الأقل"; return }

        // NonCancellable: the form leaves, and clears this view model, right after calling this.
        viewModelScope.launch(NonCancellable) {
            try {
                expenseRepository.updateExpense(expense)
                expenseRepository.updateExpenseParticipants(expense.id, beneficiaryIds)
            } catch (e: Exception) {
                _error.value = "حدث خطأ أثناء تحديث المصروف"
            }
        }
    }

    fun deleteExpense(expense: ExpenseEntity) {
        viewModelScope.launch {
            try {
                expenseRepository.deleteExpense(expense)
            } catch (e: Exception) {
                _error.value = "حدث خطأ أثناء حذف المصروف"
            }
        }
    }

    fun getBeneficiaryNames(expenseId: Long): String {
        val ids = _expenseParticipantsMap.value[expenseId] ?: return "الجميع"
        if (ids.size == _participants.value.size) return "الجميع"
        return ids.mapNotNull { id ->
            _participants.value.find { it.id == id }?.name
        }.joinToString("، ")
    }

    fun getParticipantName(participantId: Long): String {
        return _participants.value.firstOrNull { it.id == participantId }?.name ?: "غير معروف"
    }

    fun addParticipant(tripId: Long, name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) { _error.value = "يرجى إدخال اسم المشارك"; return }
        viewModelScope.launch {
            try {
                val participant = ParticipantEntity(
                    tripId = tripId,
                    name = trimmed
                )
                participantRepository.insertParticipant(participant)
            } catch (e: Exception) {
                _error.value = "الاسم موجود بالفعل أو حدث خطأ"
            }
        }
    }

    fun deleteParticipant(participant: ParticipantEntity) {
        viewModelScope.launch {
            try {
                participantRepository.deleteParticipant(participant)
            } catch (e: Exception) {
                _error.value = "حدث خطأ أثناء حذف المشارك"
            }
        }
    }

    /** True when the participant paid for, or shares in, any of the loaded expenses. */
    fun hasExpenses(participantId: Long): Boolean =
        _expenses.value.any { it.paidByParticipantId == participantId } ||
            _expenseParticipantsMap.value.values.any { participantId in it }

    /**
     * Returns an error message if the participant cannot be deleted, or null if safe.
     * Checks multiple conditions:
     * - Cannot delete the last participant
     * - Cannot delete participants who paid for expenses
     * - Cannot delete participants who are beneficiaries of expenses
     */
    suspend fun canDeleteParticipant(participantId: Long): String? {
        val participants = _participants.value
        val expenses = _expenses.value

        if (participants.size <= 1) {
            return "لا يمكن حذف آخر مشارك في الرحلة"
        }

        val participantExpenses = expenses.filter { it.paidByParticipantId == participantId }
        val beneficiaryExpenseCount = _expenseParticipantsMap.value.values.count { it.contains(participantId) }

        if (participantExpenses.isNotEmpty()) {
            val name = participants.find { it.id == participantId }?.name
            return "لا يمكن حذف $name لأنه مسؤول عن ${participantExpenses.size} مصاريف"
        }

        if (beneficiaryExpenseCount > 0) {
            return "لا يمكن حذف المشارك لأنه مستفيد في $beneficiaryExpenseCount مصاريف"
        }

        return null
    }
}
