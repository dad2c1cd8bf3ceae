/*
 * Report totals where percentage is a float and rank an integer, unlike the text fields in
 * ReportData.
 */
package com.elvovik.kmbss.model

data class ReportSummary(
    val total_obtained: Int,
    val total_full: Int,
    val percentage: Float,
    val rank: Int,
    val result: String
)
