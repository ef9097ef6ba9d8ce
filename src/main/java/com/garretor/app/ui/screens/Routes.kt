/*
 * Route patterns mark id arguments with braces, and the builder functions fill those placeholders
 * with concrete ids.
 */
package com.garretor.app.ui.screens

object Routes {
    const val TRIPS = "trips"
    const val ADD_TRIP = "add_trip"
    const val TRIP_DETAIL = "trip/{tripId}"
    const val ADD_EXPENSE = "trip/{tripId}/add_expense"
    const val EDIT_EXPENSE = "trip/{tripId}/edit_expense/{expenseId}"
    const val PARTICIPANTS = "trip/{tripId}/participants"
    const val SETTLEMENT = "trip/{tripId}/settlement"
    const val ABOUT = "about"
    
    /**
     * Each builder must match its pattern segment for segment, e.g. tripDetail(7) yields trip/7
     * for trip/{tripId}.
     */
    fun tripDetail(tripId: Long) = "trip/$tripId"
    fun addExpense(tripId: Long) = "trip/$tripId/add_expense"
    fun editExpense(tripId: Long, expenseId: Long) = "trip/$tripId/edit_expense/$expenseId"
    fun participants(tripId: Long) = "trip/$tripId/participants"
    fun settlement(tripId: Long) = "trip/$tripId/settlement"
}
