/*
 * Entry screen that routes the user by a saved login. A parent id stored in "kmbss_prefs" sends
 * the user straight to the parent dashboard; without one, the screen shows buttons, and the parent
 * button opens parent login. Separately, getFCMToken asynchronously fetches the Firebase messaging
 * token and hands it to sendTokenToServer, which posts it with Volley as form fields.
 */
package com.elvovik.kmbss

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)
        val loggedParentId = prefs.getString("logged_parent_id", null)

        // Any non-null saved parent id counts as logged in. finish() drops this screen from the
        // back stack, and return skips inflating the layout, so Back from the dashboard never
        // lands here.
        if (loggedParentId != null) {
            startActivity(Intent(this, ParentDashboardActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)


        val btnParent = findViewById<Button>(R.id.btnParent)
        val btnStaff = findViewById<Button>(R.id.btnStaff)

        btnParent.setOnClickListener {
            startActivity(Intent(this, ParentLoginActivity::class.java))
        }

        btnStaff.setOnClickListener {
        }
    }
    private fun getFCMToken() {
        // The token arrives asynchronously. A failed task is dropped silently with no retry, and
        // only a successful result is logged and posted.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener
                val token = task.result

                Log.d("FCM Token", token)

                // Send to server
                sendTokenToServer(token)
            }
    }
    private fun sendTokenToServer(token: String) {

        val url = "https://yourserver.com/register_token.php"

        // An anonymous StringRequest subclass, so that getParams can supply the form fields sent
        // in the POST body. The response and any error are only logged.
        val request = object : StringRequest(
            Method.POST, url,
            { response ->
                Log.d("SERVER", "Token saved: $response")
            },
            { error ->
                Log.e("SERVER", "Error saving: ${error.message}")
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["token"] = token
                params["parent_id"] = "P001" // yahan real parent id daalna
                return params
            }
        }

        // Each call builds a new request queue for this one request.
        Volley.newRequestQueue(this).add(request)
    }
}
