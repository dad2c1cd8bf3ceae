/*
 * Shows a parent's messages in a list. On creation, messages from MessageFileCache fill the list
 * at once. Each resume with a network refetches JSON for the stored enroll on an IO coroutine,
 * then swaps in the adapter list and rewrites the cache on the main thread. A failure hides the
 * spinner and shows a toast, leaving whatever list was already shown. A successful result for
 * request code 1001 also triggers a reload.
 */
package com.elvovik.kmbss

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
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
import org.json.JSONObject

class MessageActivity : AppCompatActivity() {

    private lateinit var rvMessages: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var adapter: MessageAdapter

    private val apiUrl = "https://school.example/online/api/get_messages.php?enroll="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        rvMessages = findViewById(R.id.rvNotifications)
        progressBar = findViewById(R.id.progressBar)

        rvMessages.layoutManager = LinearLayoutManager(this)
        // Starts empty so the RecyclerView has an adapter before any data exists; updateList
        // replaces its contents later.
        adapter = MessageAdapter(emptyList(), this)
        rvMessages.adapter = adapter

        // Show cached messages first (offline)
        val cached = MessageFileCache.load(this)
        // An empty cache leaves the empty adapter untouched.
        if (cached.isNotEmpty()) {
            adapter.updateList(cached)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reload the list each time the screen comes back
        if (isInternetAvailable()) {
            loadMessages()
        }
    }

    private fun loadMessages() {
        // Without a stored enroll the method returns here, before the spinner shows.
        val enroll = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)
            .getString("enroll", null) ?: return

        progressBar.visibility = View.VISIBLE

        // Network I/O and parsing run off the main thread; lifecycleScope cancels this job when
        // the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val conn = URL(apiUrl + enroll).openConnection() as HttpURLConnection
                // disconnect runs in finally even when reading throws, and the exception still
                // reaches the outer catch. An HTTP error status makes inputStream throw, so it
                // fails the load too.
                val json = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }

                // A missing "messages" key, a missing or wrong-typed field in any entry, or
                // non-JSON text throws here or in the loop. One bad entry therefore fails the
                // whole load rather than being skipped.
                val root = JSONObject(json)
                val arr = root.getJSONArray("messages")

                val freshList = mutableListOf<MessageModel>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    freshList.add(
                        MessageModel(
                            id = obj.getInt("id"),
                            title = obj.getString("title"),
                            message = obj.getString("message"),
                            created_at = obj.getString("created_at"),
                            is_new = obj.getInt("is_new")
                        )
                    )
                }

                // Views must be touched on the main thread. The cache is saved only after every
                // entry parsed, so a failed load never overwrites the previous cache.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    adapter.updateList(freshList)
                    MessageFileCache.save(this@MessageActivity, freshList)
                }

            } catch (e: Exception) {
                // Any failure only hides the spinner and toasts; the adapter keeps the cached or
                // earlier list.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@MessageActivity, "Load failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes or non-OK results are ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            loadMessages()
        }
    }

    /**
     * Asks the system for its active (default) network, one that reaches the internet; this does
     * not block the main thread.
     */
    private fun isInternetAvailable(): Boolean {
        // A non-null active network only means a default network is set. The request can still
        // fail, and loadMessages' catch handles that.
        return getSystemService(ConnectivityManager::class.java).activeNetwork != null
    }
}
