/*
 * Shows the stored student's notifications in a list, first from the file cache in onCreate and
 * then from the server on each resume while a network is active. Both paths keep only items whose
 * enroll equals the stored enroll preference or all_parents. If fetching fails for any reason, the
 * cached list is used instead.
 */
package com.elvovik.kmbss

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class NotificationPopupActivity : AppCompatActivity() {

    private lateinit var rvNotif: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var adapter: NotificationAdapter

    private val notifUrl =
        "https://school.example/online/admin/get_notifications.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_popup)

        rvNotif = findViewById(R.id.rvNotifications)
        progressBar = findViewById(R.id.progressBar)

        rvNotif.layoutManager = LinearLayoutManager(this)
        // The adapter starts with an empty list so the RecyclerView is attached before any data
        // arrives.
        adapter = NotificationAdapter(emptyList())
        rvNotif.adapter = adapter

        // Offline cache
        val cachedList = NotificationFileCache.load(this)
        // An empty cache leaves the adapter's initial empty list in place.
        if (cachedList.isNotEmpty()) {
            val prefs = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)
            val activeEnroll = prefs.getString("enroll", "") ?: ""

            val offlineFiltered = cachedList.filter {
                it.enroll == activeEnroll || it.enroll == "all_parents"
            }
            adapter.updateList(offlineFiltered)
        }

    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning to the screen fetches again; offline, the list
        // loaded in onCreate stays visible.
        if (isInternetAvailable()) loadNotifications()
        else
            Toast.makeText(this, "Offline mode", Toast.LENGTH_SHORT).show()
    }

    private fun loadNotifications() {
        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {

            val onlineList = fetchFromServer()

            // Skipping empty results stops an empty response from wiping the cache. After a
            // failure, fetchFromServer has already returned the cached list, so saving writes that
            // same list back.
            if (onlineList.isNotEmpty())
                NotificationFileCache.save(this@NotificationPopupActivity, onlineList)

            val prefs = getSharedPreferences("kmbss_prefs", Context.MODE_PRIVATE)
            val activeEnroll = prefs.getString("enroll", "") ?: ""

            Log.e("ENROLL_DEBUG", "activeEnroll='$activeEnroll'")
            onlineList.forEach {
                Log.e("ENROLL_DEBUG", "DB enroll='${it.enroll}'")
            }

            val finalList = onlineList.filter {
                it.enroll == activeEnroll || it.enroll == "all_parents"
            }

            // Views may only be changed on the main thread, so the UI update switches back from
            // IO.
            withContext(Dispatchers.Main) {
                progressBar.visibility = View.GONE

                if (finalList.isEmpty()) {
                    Toast.makeText(
                        this@NotificationPopupActivity,
                        "No notifications for selected student",
                        Toast.LENGTH_LONG
                    ).show()
                }

                adapter.updateList(finalList)
            }

        }
    }

    private suspend fun fetchFromServer(): List<NotificationModel> {
        return try {

            val url = URL(notifUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 7000
            conn.readTimeout = 7000
            conn.requestMethod = "GET"

            // The inner finally disconnects even if reading the body throws, and the outer catch
            // still handles that exception.
            val response = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }

            // Malformed or mismatched JSON throws here and falls through to the cache fallback.
            Json.decodeFromString(NotificationList.serializer(), response).notifications

        } catch (e: Exception) {
            e.printStackTrace()
            NotificationFileCache.load(this@NotificationPopupActivity)
        }
    }

    private fun isInternetAvailable(): Boolean {
        // This checks only that an active network exists, not that the server can be reached.
        return getSystemService(ConnectivityManager::class.java).activeNetwork != null
    }
}
