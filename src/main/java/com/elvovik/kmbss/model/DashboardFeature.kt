/*
 * Immutable dashboard entry; badge count defaults to zero and background to the bg_card_blue
 * drawable.
 */
package com.elvovik.kmbss.model

import com.elvovik.kmbss.R

data class DashboardFeature(
    val id: String,
    val title: String,
    val iconRes: Int,
    val visible: Boolean,
    val badgeCount: Int = 0,
    val bgRes: Int = R.drawable.bg_card_blue
)
