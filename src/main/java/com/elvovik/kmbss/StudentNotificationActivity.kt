/*
 * Shows parents a greeting built from the stored children and a list of notification messages
 * downloaded as JSON. onCreate binds the views first, because both loaders write to them. It then
 * sets the greeting synchronously and starts the download on the IO dispatcher. The fetched JSON
 * is decoded into StudentNotificationList, and only each message text reaches the list, so
 * studentId is dropped. The progress bar is shown before the download and hidden on both success
 * and failure, on the main thread.
 */
package com.elvovik.kmbss

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elvovik.kmbss.util.SessionManager

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class StudentNotificationActivity : AppCompatActivity() {
    lateinit var listView: ListView
    lateinit var progressBar: ProgressBar
    private lateinit var tvGreeting: TextView

    private val notificationURL = "https://school.example/data/studentNotification.json"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_notification)

        tvGreeting = findViewById(R.id.tvGreeting)
        listView = findViewById(R.id.lvNotifications)
        progressBar = findViewById(R.id.progressBar)

        loadParentAndStudentInfo()
        fetchNotifications()
    }

    private fun loadParentAndStudentInfo() {
        // The login saves the children's names (kmbss_prefs, student_names_map).
        val studentNames = SessionManager(this).getChildren().joinToString(", ") { it.second }

        // Build the greeting text
        tvGreeting.text = "Hi, Parents of $studentNames"
    }

    private fun fetchNotifications() {
        progressBar.visibility = View.VISIBLE

        // lifecycleScope cancels the download when the activity is destroyed, and the blocking
        // network read must stay off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL(notificationURL)
                val jsonText = url.readBytes().toString(Charsets.UTF_8)
                // Any network, I/O or JSON mismatch throws here and lands in the catch below, so
                // nothing partial reaches the list.
                val notificationList = Json.decodeFromString<StudentNotificationList>(jsonText)

                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    // An empty notifications array gives an empty list rather than an error.
                    val messages = notificationList.notifications.map { it.message }
                    val adapter = ArrayAdapter(
                        this@StudentNotificationActivity,
                        android.R.layout.simple_list_item_1,
                        messages
                    )
                    listView.adapter = adapter
                }

            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(
                        this@StudentNotificationActivity,
                        "Failed to load notifications",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
