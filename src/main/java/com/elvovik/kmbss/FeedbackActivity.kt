/*
 * Collects a feedback message from a text field and posts it to a feedback endpoint as form
 * parameters. The logged-in parent's id and enrollment, read from shared preferences, are sent
 * with it. The click listener checks the text before sendFeedback builds and queues the request.
 * Success closes the screen, and failure leaves it open so the user can try again.
 */
package com.elvovik.kmbss

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class FeedbackActivity : AppCompatActivity() {

    private val apiUrl = "https://portal.example/online/api/submit_feedback.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        val etFeedback = findViewById<EditText>(R.id.etFeedback)
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)

        btnSubmit.setOnClickListener {

            // Trimming means whitespace-only input such as "   " becomes "" and is rejected before
            // any network call.
            val message = etFeedback.text.toString().trim()
            if (message.isEmpty()) {
                Toast.makeText(this, "Enter feedback", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            sendFeedback(message)
        }
    }


    // ------------------------------------------------------------
    // SEND FEEDBACK TO SERVER
    // ------------------------------------------------------------
    private fun sendFeedback(message: String) {

        val prefs = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)
        // The elvis fallback turns a null from getString into "", so one isEmpty check covers both
        // missing and blank values.
        val parentId = prefs.getString("logged_parent_id", "") ?: ""
        val enroll = prefs.getString("enroll", "") ?: ""

        // Both values are required; if either is absent, no request is sent.
        if (parentId.isEmpty() || enroll.isEmpty()) {
            Toast.makeText(this, "Login error", Toast.LENGTH_SHORT).show()
            return
        }

        val params = HashMap<String, String>().apply {
            put("parent_id", parentId)
            put("enroll", enroll)
            put("message", message)
        }

        val rq = Volley.newRequestQueue(this)

        val req = object : StringRequest(
            Request.Method.POST, apiUrl,
            Response.Listener {
                // Volley delivers this on the main thread for any successful HTTP response, and
                // the body is not inspected before the screen closes.
                Toast.makeText(this, "Feedback submitted", Toast.LENGTH_LONG).show()
                finish()
            },
            Response.ErrorListener {
                // The activity stays open with the typed text intact, so the user can submit
                // again.
                Toast.makeText(this, "Failed to submit", Toast.LENGTH_LONG).show()
            }
        ) {
            // Volley calls getParams to build the form-encoded POST body, so the three entries are
            // sent as parent_id, enroll and message.
            override fun getParams(): MutableMap<String, String> = params
        }

        rq.add(req)
    }
}
