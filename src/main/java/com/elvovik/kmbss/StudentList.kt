package com.elvovik.kmbss

import kotlinx.serialization.Serializable

/**
 * Matches a JSON object whose "students" key holds the array.
 */
@Serializable
data class StudentList(
    val students: List<Student>
)
