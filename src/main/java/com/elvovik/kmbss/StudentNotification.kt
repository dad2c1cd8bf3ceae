/*
 * Serializable record that pairs a student id with the text of one notification message.
 */
package com.elvovik.kmbss

import kotlinx.serialization.Serializable

@Serializable
data class StudentNotification(
    val studentId: String,
    val message: String
)
