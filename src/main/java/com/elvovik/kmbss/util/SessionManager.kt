/*
 * Reads the logged-in student's details from the kmbss_prefs preferences file and writes block and
 * group back to it. Missing strings come back as empty strings. Login is judged only by whether an
 * enroll key exists.
 */
package com.elvovik.kmbss.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class SessionManager(context: Context) {

    private val pref: SharedPreferences =
        context.getSharedPreferences("kmbss_prefs", Context.MODE_PRIVATE)

    fun isLoggedIn(): Boolean = pref.contains("enroll")

    fun getStudentId(): String = pref.getString("enroll", "") ?: ""

    fun getBlock(): String = pref.getString("block", "") ?: ""

    fun getGroup(): String = pref.getString("group", "") ?: ""

    fun getStudentClass(): String = pref.getString("class", "") ?: ""

    fun getChildren(): List<Pair<String, String>> {
        val enrolls = pref.getStringSet("logged_student_enrolls", emptySet()) ?: emptySet()
        // A missing map falls back to "{}". Malformed JSON throws JSONException, and enrolls
        // without an entry in the map are named "Student".
        val nameMap = JSONObject(pref.getString("student_names_map", "{}") ?: "{}")
        return enrolls.map { enroll -> Pair(enroll, nameMap.optString(enroll, "Student")) }
    }

    fun saveBlockAndGroup(block: String, group: String) {
        pref.edit().putString("block", block).putString("group", group).apply()
    }
}
