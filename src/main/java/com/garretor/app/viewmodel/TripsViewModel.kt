/*
 * Exposes the trip list, per-trip expense totals, a loading flag and an error message to the UI,
 * and runs trip create, update and delete work on viewModelScope. Both list flows read getAllTrips
 * and stay active for 5000 ms after the last collector leaves. Deletes can be deferred by 6000 ms
 * through one pending job so the user can undo, and a new request or cancelDelete cancels the
 * earlier one. Validation failures and caught exceptions are reported through error instead of
 * being thrown.
 */
package com.garretor.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garretor.app.data.GarretorDatabase
import com.garretor.app.data.dao.ExpenseDao
import com.garretor.app.data.entity.ParticipantEntity
import com.garretor.app.data.entity.TripEntity
import com.garretor.app.data.repository.ParticipantRepository
import com.garretor.app.data.repository.TripRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TripsViewModel(application: Application) : AndroidViewModel(application) {

    private val database  = GarretorDatabase.getDatabase(application)
    private val tripRepository        = TripRepository(database.tripDao())
    private val participantRepository = ParticipantRepository(database.participantDao())
    internal val expenseDao: ExpenseDao = database.expenseDao()

    val allTrips: StateFlow<List<TripEntity>> = tripRepository.getAllTrips()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * For each new trip list, flatMapLatest drops the previous per-trip total subscriptions and
     * builds new ones, so added or removed trips are reflected.
     */
    val tripsWithTotals: StateFlow<List<TripWithTotal>> = tripRepository.getAllTrips()
        .flatMapLatest { trips ->
            if (trips.isEmpty()) flowOf(emptyList())
            else {
                val flows = trips.map { trip ->
                    expenseDao.getTotalAmountByTrip(trip.id)
                        .map { total -> TripWithTotal(trip, total ?: 0.0) }
                }
                // combine emits only after every trip's total flow has emitted once, then re-emits
                // the whole list, in trip order, on any change.
                combine(flows) { it.toList() }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // حالة التراجع المؤجل عن الحذف
    private var pendingDeleteJob: Job? = null

    fun clearError() { _error.value = null }

    fun addTrip(name: String, currency: String = "SAR", onCreated: (Long) -> Unit = {}) {
        val trimmed = name.trim()
        // Checks run on the trimmed name, so "  " is rejected and a name longer than 50 characters
        // is refused.
        if (trimmed.isEmpty())       { _error.value = "يرجى إدخال اسم الرحلة"; return }
        if (trimmed.length > 50)     { _error.value = "اسم الرحلة طويل جداً"; return }

        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                // The currency is uppercased and cut to 5 characters, so "usd" is saved as "USD".
                val tripId = tripRepository.insertTrip(
                    TripEntity(name = trimmed, currency = currency.uppercase().take(5))
                )
                // Each new trip gets one default participant, inserted after the trip so the
                // returned id can be used.
                participantRepository.insertParticipant(
                    ParticipantEntity(tripId = tripId, name = "أنا")
                )
                _isLoading.value = false
                onCreated(tripId)
            } catch (e: Exception) {
                _isLoading.value = false
                _error.value = "حدث خطأ أثناء إنشاء الرحلة"
            }
        }
    }

    // يؤجل الحذف ليتيح التراجع — ويلغي أي حذف مؤجل سابق
    fun requestDeleteTrip(trip: TripEntity, onDeleted: () -> Unit) {
        // Cancelling first keeps at most one deferred delete, so an earlier trip's pending delete
        // is dropped, not run.
        pendingDeleteJob?.cancel()
        pendingDeleteJob = viewModelScope.launch {
            // Cancelling during this delay ends the job before deleteTrip is reached.
            delay(6000)
            try {
                tripRepository.deleteTrip(trip)
                onDeleted()
            } catch (e: Exception) {
                _error.value = "حدث خطأ أثناء حذف الرحلة"
            }
        }
    }

    // يلغي الحذف المؤجل
    fun cancelDelete() {
        pendingDeleteJob?.cancel()
    }

    /**
     * Deletes immediately and leaves any pending deferred delete untouched.
     */
    fun deleteTripNow(trip: TripEntity) {
        viewModelScope.launch {
            try { tripRepository.deleteTrip(trip) }
            catch (e: Exception) { _error.value = "حدث خطأ أثناء حذف الرحلة" }
        }
    }

    fun updateTrip(trip: TripEntity) {
        val trimmed = trip.name.trim()
        if (trimmed.isEmpty()) { _error.value = "يرجى إدخال اسم الرحلة"; return }
        viewModelScope.launch {
            // Only the name is trimmed, and every other field is saved as passed.
            try { tripRepository.updateTrip(trip.copy(name = trimmed)) }
            catch (e: Exception) { _error.value = "حدث خطأ أثناء تحديث الرحلة" }
        }
    }
}
