/*
 * A serializable wrapper for JSON of the form {"notifications": [...]} holding NotificationModel
 * items.
 */
package com.elvovik.kmbss

import kotlinx.serialization.Serializable

@Serializable
data class NotificationList(
    val notifications: List<NotificationModel>
)
