package com.elvovik.kmbss

import kotlinx.serialization.Serializable

/**
 * One message of get_messages.php; is_new is 1 for an unread message.
 */
@Serializable
data class MessageModel(
    val id: Int,
    val title: String,
    val message: String,
    val created_at: String,
    val is_new: Int
)
