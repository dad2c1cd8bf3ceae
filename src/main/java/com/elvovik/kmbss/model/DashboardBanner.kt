/*
 * Immutable value holding a banner's image URL, click URL and integer order.
 */
package com.elvovik.kmbss.model

data class DashboardBanner(
    val imageUrl: String,
    val clickUrl: String,
    val order: Int
)
