/*
 * Pairs a TripEntity with a Double total amount as one immutable value.
 */
package com.garretor.app.viewmodel

import com.garretor.app.data.entity.TripEntity

data class TripWithTotal(val trip: TripEntity, val totalAmount: Double)
