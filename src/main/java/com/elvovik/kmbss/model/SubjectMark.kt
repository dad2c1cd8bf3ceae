/*
 * One subject's result, with obtained and full marks as whole numbers.
 */
package com.elvovik.kmbss.model

data class SubjectMark(
    val subject_name: String,
    val obtained_marks: Int,
    val full_marks: Int
)
