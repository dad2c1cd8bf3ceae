/*
 * Marks payload: an error flag plus the per-subject marks list.
 */
package com.elvovik.kmbss.model

data class SubjectMarksResponse(
    val error: Boolean,
    val subjects: List<SubjectMark>
)
