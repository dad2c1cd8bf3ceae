/*
 * Loads the logged-in parent's feedback history from a server and displays it through
 * FeedbackAdapter. onCreate attaches an empty adapter and then calls loadFeedback. loadFeedback
 * reads the parent id from shared preferences and fetches JSON on the IO dispatcher. It parses the
 * feedback array into FeedbackModel objects, then switches to the main thread to hide the progress
 * bar and hand the list over. Any exception shows a toast instead.
 */
package com.elvovik.kmbss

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

class FeedbackHistoryActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var adapter: FeedbackAdapter

    private val apiUrl = "https://portal.example/online/api/get_parent_feedback.php?parent_id="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_history)

        rv = findViewById(R.id.rvFeedback)
        progressBar = findViewById(R.id.progressBar)

        rv.layoutManager = LinearLayoutManager(this)
        // The adapter is attached empty so the RecyclerView has one before data arrives, and the
        // list is swapped in later.
        adapter = FeedbackAdapter(listOf())
        rv.adapter = adapter

        loadFeedback()
    }

    private fun loadFeedback() {

        progressBar.visibility = View.VISIBLE

        val prefs = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)
        val parentId = prefs.getString("logged_parent_id", null)

        if (parentId.isNullOrEmpty()) {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Login error", Toast.LENGTH_LONG).show()
            return
        }

        // lifecycleScope cancels this coroutine when the activity is destroyed, and Dispatchers.IO
        // keeps the blocking HTTP call off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {

            try {
                // The id is appended as-is to the query string, so an id of 42 yields a URL ending
                // in parent_id=42.
                val url = URL(apiUrl + parentId)
                val conn = url.openConnection() as HttpURLConnection
                val json = try {
                    // For error status codes, getInputStream throws, which lands in the catch
                    // below; the finally block disconnects on both paths.
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }

                // The body must be an object holding a "feedback" array; malformed JSON or a
                // missing key throws JSONException, which is caught below.
                val obj = JSONObject(json)
                val arr = obj.getJSONArray("feedback")
                val list = ArrayList<FeedbackModel>()

                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing required field makes getInt or getString throw, so one bad entry
                    // fails the whole load. The isNull checks map JSON null to Kotlin null, where
                    // getString would return the text "null".
                    list.add(
                        FeedbackModel(
                            id = o.getInt("id"),
                            parent_id = o.getString("parent_id"),
                            enroll = o.getString("enroll"),
                            message = o.getString("message"),
                            created_at = o.getString("created_at"),
                            admin_reply = if (o.isNull("admin_reply")) null else o.getString("admin_reply"),
                            replied_at = if (o.isNull("replied_at")) null else o.getString("replied_at")
                        )
                    )
                }

                // Views are touched only on the main thread.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    adapter.updateList(list)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // The progress bar is hidden on failure too, so the spinner does not stay visible.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(
                        this@FeedbackHistoryActivity,
                        "Load failed",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
