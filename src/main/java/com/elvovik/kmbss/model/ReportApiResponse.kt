/*
 * Wraps an error flag together with report data, which may be null.
 */
package com.elvovik.kmbss.model

data class ReportApiResponse(
    val error: Boolean,
    val data: ReportData?
)
