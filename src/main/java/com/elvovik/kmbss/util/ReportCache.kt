/*
 * Keeps a single ReportResponse as Gson JSON under one key in a private preferences file. load
 * returns the last saved report, or null when none exists.
 */
package com.elvovik.kmbss.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.elvovik.kmbss.model.ReportResponse

class ReportCache(context: Context) {

    private val pref: SharedPreferences = context.getSharedPreferences(
        "report_cache", Context.MODE_PRIVATE
    )

    private val gson = Gson()

    fun save(report: ReportResponse) {
        pref.edit()
            .putString("report", gson.toJson(report))
            .apply()
    }

    fun load(): ReportResponse? {
        val json = pref.getString("report", null)
        return if (json != null) {
            gson.fromJson(json, ReportResponse::class.java)
        } else {
            null
        }
    }

    fun clear() {
        // Wipes every key in report_cache, not only the saved report.
        pref.edit().clear().apply()
    }
}
