/*
 * Groups an error flag, student info, summary and subject marks; Gson fills the subject list from
 * the JSON key subjects.
 */
package com.elvovik.kmbss.model

import com.google.gson.annotations.SerializedName

data class ReportResponse(
    val error: Boolean,
    val student: StudentInfo,
    val summary: ReportSummary,

    @SerializedName("subjects")
    val subjects: List<SubjectMark>
)
