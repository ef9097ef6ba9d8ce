/*
 * Minimal exported participant record pairing an id with a name.
 */
package com.garretor.app.ui.screens

data class ExportParticipant(
    val id: Long,
    val name: String
)
