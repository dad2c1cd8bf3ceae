/*
 * Immutable rank row with name, roll number, section, mark totals, float percentage and result.
 */
package com.elvovik.kmbss.model

data class RankItem(
    val rank: Int,
    val name: String,
    val roll_no: String,
    val section: String,
    val total_obtained: Int,
    val total_full: Int,
    val percentage: Float,
    val result: String
)
