/*
 * Holds one feedback message and its admin reply, which may be null.
 */
package com.elvovik.kmbss

data class FeedbackModel(
    val id: Int,
    val parent_id: String,
    val enroll: String,
    val message: String,
    val created_at: String,
    val admin_reply: String?,
    val replied_at: String?
)
