/*
 * Report record where percentage is text, rank is nullable text, and the keyword name class is
 * escaped with backticks.
 */
package com.elvovik.kmbss.model

data class ReportData(
    val student_name: String,
    val `class`: String,
    val section: String,
    val roll_no: String,
    val total_obtained: Int,
    val total_full: Int,
    val percentage: String,
    val result: String,
    val rank: String?
)
