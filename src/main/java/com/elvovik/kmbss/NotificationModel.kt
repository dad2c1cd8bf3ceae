/*
 * A serializable notification record; a missing image_url field falls back to its default.
 */
package com.elvovik.kmbss

import kotlinx.serialization.Serializable

@Serializable
data class NotificationModel(
    val enroll: String,
    val title: String,
    val message: String,
    val channel_id: String,
    val image_url: String = "",
    val created_at: String
)
