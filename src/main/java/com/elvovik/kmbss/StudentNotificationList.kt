/*
 * Serializable wrapper matching a JSON object whose notifications array holds StudentNotification
 * entries.
 */
package com.elvovik.kmbss

import kotlinx.serialization.Serializable

@Serializable
data class StudentNotificationList(
    val notifications: List<StudentNotification>
)
