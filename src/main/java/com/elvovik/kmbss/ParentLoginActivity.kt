/*
 * Signs a parent in by matching an entered parent ID and enroll code against a student list
 * fetched from a remote endpoint, then keeps that session in shared preferences. onCreate first
 * reads the stored flags and jumps straight to the dashboard when a session exists; otherwise it
 * wires the login button. The click handler fetches JSON on the IO dispatcher through
 * fetchJsonTextSafe and decodes it. Back on the main thread it either shows a toast or calls
 * saveLoginData, subscribeTopicsSafe and a token refresh before opening the dashboard. The
 * preference file and keys written by saveLoginData are the same ones read at startup.
 */
package com.elvovik.kmbss

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val TAG = "ParentLoginActivity"

class ParentLoginActivity : AppCompatActivity() {

    /**
     * The entered parent ID is URL-encoded and appended directly after "id=", so this string must
     * end with that query parameter.
     */
    private val apiUrl =
        "https://school.example/online/api/get_students_by_parent.php?id="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* ---------- LOGIN PERSISTENCE CHECK ---------- */
        val prefs = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)
        val isLoggedIn = prefs.getBoolean("parent_logged_in", false)
        val loggedParentId = prefs.getString("logged_parent_id", null)
        val loggedEnroll = prefs.getString("enroll", null)

        // All three values are required, so a stored flag with an empty parent ID or enroll falls
        // through to the login form. setContentView is skipped on this path, so no views exist
        // when finish runs.
        if (isLoggedIn && !loggedParentId.isNullOrEmpty() && !loggedEnroll.isNullOrEmpty()) {
            startActivity(
                Intent(this, ParentDashboardActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                    )
            )
            finish()
            return
        }
        /* ---------- END LOGIN PERSISTENCE CHECK ---------- */

        setContentView(R.layout.activity_parent_login)

        val etId = findViewById<EditText>(R.id.etParentId)
        val etEnroll = findViewById<EditText>(R.id.etEnroll)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {

            val enteredId = etId.text.toString().trim()
            // The enroll is uppercased here and each fetched enroll is trimmed and uppercased
            // before comparison, so " ab12 " and "AB12" match.
            val enteredEnroll = etEnroll.text.toString().trim().uppercase()

            if (enteredId.isEmpty() || enteredEnroll.isEmpty()) {
                toast("Please enter both fields")
                return@setOnClickListener
            }

            // The dialog is not cancelable, so it stays up until one of the branches below
            // dismisses it: success, either rejection, or the catch block.
            val progress = ProgressDialog(this).apply {
                setMessage("Checking login\u2026")
                setCancelable(false)
                show()
            }

            lifecycleScope.launch {
                try {
                    val jsonText = fetchJsonTextSafe(apiUrl + URLEncoder.encode(enteredId, "UTF-8"))

                    // ignoreUnknownKeys lets the response carry fields that StudentList does not
                    // declare without failing the decode.
                    val json = Json { ignoreUnknownKeys = true }
                    val list = json.decodeFromString<StudentList>(jsonText)

                    // Toasts, dialog dismissal and startActivity run on the main thread, while the
                    // network read happens inside fetchJsonTextSafe on IO.
                    withContext(Dispatchers.Main) {

                        progress.dismiss()

                        // An empty list is reported as an unknown parent ID, separately from an
                        // enroll mismatch.
                        if (list.students.isEmpty()) {
                            toast("Parent ID not found")
                            return@withContext
                        }

                        // If several children share the same enroll, the first one in server order
                        // is used.
                        val matched = list.students.firstOrNull {
                            it.enroll.trim().uppercase() == enteredEnroll
                        }

                        if (matched == null) {
                            toast("Enroll not found for this parent")
                            return@withContext
                        }

                        /* ---------- SAVE LOGIN STATE ---------- */
                        saveLoginData(
                            parentId = enteredId,
                            children = list.students,
                            matched = matched
                        )

                        /* ---------- SUBSCRIBE NOTIFICATIONS ---------- */
                        subscribeTopicsSafe(matched.enroll, matched.className)

                        // Ensure token is fresh
                        MyFirebaseService.refreshToken(this@ParentLoginActivity)

                        /* ---------- GO TO DASHBOARD ---------- */
                        startActivity(
                            Intent(this@ParentLoginActivity, ParentDashboardActivity::class.java)
                        )
                        finish()
                    }

                } catch (e: Exception) {
                    // Timeouts, non-200 statuses and malformed JSON all end here with one generic
                    // message.
                    Log.e(TAG, "Login failed", e)
                    withContext(Dispatchers.Main) {
                        progress.dismiss()
                        toast("Login error. Try again.")
                    }
                }
            }
        }
    }

    /* ================= HELPERS ================= */

    private suspend fun fetchJsonTextSafe(urlStr: String): String =
        withContext(Dispatchers.IO) {
            // Connecting and reading each time out after 7000 ms, raising an exception that the
            // click handler catches.
            val connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7000
                readTimeout = 7000
                requestMethod = "GET"
            }

            // Any status other than 200 becomes an exception whose message carries the code, for
            // example "Server error 404".
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                throw Exception("Server error ${connection.responseCode}")
            }

            // The finally block disconnects whether readText succeeds or throws.
            try {
                connection.inputStream
                    .bufferedReader()
                    .use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }

    private fun saveLoginData(
        parentId: String,
        children: List<Student>,
        matched: Student
    ) {
        val sp = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)

        // Persist login state
        sp.edit {

            putBoolean("parent_logged_in", true)
            putString("logged_parent_id", parentId)

            // Enrolls are stored as received, not uppercased like "enroll", and duplicates
            // collapse into one set entry.
            putStringSet(
                "logged_student_enrolls",
                children.map { it.enroll }.toSet()
            )

            // This is the value onCreate checks on the next launch, together with the flag and the
            // parent ID.
            putString("enroll", matched.enroll.uppercase())
            putString("role", "parent")

            /* ---------- SAVE STUDENT NAME MAP ---------- */
            // Map: Enroll -> Student Name
            val nameMap = children.associate {
                // A missing name falls back to "Student", and associate keeps the last child when
                // an enroll repeats.
                it.enroll to (it.studentName ?: "Student")
            }

            // Save as JSON string in SharedPreferences
            putString("student_names_map", Json.encodeToString(nameMap))
        }
    }

    private fun subscribeTopicsSafe(enroll: String, className: String?) {
        val fm = FirebaseMessaging.getInstance()
        fm.subscribeToTopic("all_users")
        fm.subscribeToTopic("parent_$enroll")
        // The class name is lowercased with spaces replaced, so "Grade 5 A" becomes topic
        // "class_grade_5_a"; this subscription is skipped when className is null.
        className?.lowercase()?.replace(" ", "_")?.let {
            fm.subscribeToTopic("class_$it")
        }
    }

    /**
     * This helper is only called from the click listener or inside withContext(Dispatchers.Main),
     * so the toast is always created on the main thread.
     */
    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
