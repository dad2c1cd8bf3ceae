/*
 * Receives Firebase Cloud Messaging tokens and data messages for the app. When a token is issued
 * or refreshed, it reads enroll and role from the "kmbss_prefs" preferences and posts all three to
 * the server through one shared Volley queue. It sends a token only when a non-empty enroll is
 * stored. Each incoming data message is saved to the same preferences as the "last notification"
 * fields. It is then shown as a high-priority notification whose tap opens
 * NotificationPopupActivity with those values as extras.
 */
package com.elvovik.kmbss

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFirebaseService"
        private const val SAVE_TOKEN_URL = "https://school.example/online/admin/save_token.php"
        /**
         * Stays null until the first sendToken call builds it from the application context, so the
         * queue never holds an Activity.
         */
        private var queue: RequestQueue? = null

        fun sendToken(context: Context, enroll: String, role: String, token: String) {
            val request = object : StringRequest(
                Method.POST,
                SAVE_TOKEN_URL,
                Response.Listener { resp -> Log.i(TAG, "Token save response: $resp") },
                Response.ErrorListener { err -> Log.e(TAG, "Token save failed: ${err.message}") }
            ) {
                // Volley sends this map as the URL-encoded form body of the POST.
                override fun getParams() = hashMapOf(
                    "enroll" to enroll,
                    "token" to token,
                    "role" to role
                )
            }
            // With a backoff multiplier of 1, each retry doubles the timeout: 5000 ms first, then
            // 10000, 20000 and 40000 across the three retries.
            request.setRetryPolicy(DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            // One queue for the app, so its dispatcher threads start only once.
            (queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }).add(request)
        }

        /**
         * Asks Firebase for the current token asynchronously and returns at once; the send happens
         * later in the listener. It sends nothing if the token is null or no enroll is stored.
         */
        fun refreshToken(context: Context) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result ?: return@addOnCompleteListener
                    val prefs = context.getSharedPreferences("kmbss_prefs", MODE_PRIVATE)
                    val enroll = prefs.getString("enroll", "") ?: ""
                    // Role falls back to "parent" when none has been stored.
                    val role = prefs.getString("role", "parent") ?: "parent"
                    if (enroll.isNotEmpty()) {
                        sendToken(context, enroll, role, token)
                    }
                } else {
                    Log.e(TAG, "refreshToken failed: ${task.exception}")
                }
            }
        }
    }

    /**
     * Firebase calls this when it rotates the token. It does the same as refreshToken, but with
     * the new token handed in directly.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val prefs = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)
        val enroll = prefs.getString("enroll", "") ?: ""
        val role = prefs.getString("role", "parent") ?: "parent"

        Log.i(TAG, "NEW TOKEN received | ENROLL=$enroll | ROLE=$role")

        if (enroll.isNotEmpty()) sendToken(this, enroll, role, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.i(TAG, "FCM Received: ${remoteMessage.data}")

        val data = remoteMessage.data
        // Only the data payload is read. Missing keys fall back to "Notification" for the title,
        // "main_channel" for the channel, and empty strings for the rest.
        val title = data["title"] ?: "Notification"
        val body = data["body"] ?: ""
        val channelId = data["channel_id"] ?: "main_channel"
        val enroll = data["enroll"] ?: ""
        val imageUrl = data["image_url"] ?: ""

        val timestamp = System.currentTimeMillis()
        val prefs = getSharedPreferences("kmbss_prefs", MODE_PRIVATE)

        // Each message overwrites these keys, so only the latest one is kept; apply writes them to
        // disk in the background.
        prefs.edit()
            .putString("last_notification_title", title)
            .putString("last_notification_body", body)
            .putString("last_notification_enroll", enroll)
            .putString("last_notification_image", imageUrl)
            .putLong("last_notification_timestamp", timestamp)
            .apply()

        showNotification(title, body, channelId, enroll, imageUrl, timestamp)
    }

    private fun showNotification(
        title: String,
        body: String,
        channelId: String,
        enroll: String,
        imageUrl: String,
        timestamp: Long
    ) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // The channel id comes from the message. Creating a channel whose id already exists does
        // not change the importance the system has already recorded for it.
        nm.createNotificationChannel(
            NotificationChannel(channelId, "School Notifications", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "App notifications"
            }
        )

        val intent = Intent(this, NotificationPopupActivity::class.java).apply {
            putExtra("title", title)
            putExtra("body", body)
            putExtra("enroll", enroll)
            putExtra("image_url", imageUrl)
            putExtra("timestamp", timestamp)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // The current time, truncated to Int, serves as the request code, so each notification
        // gets its own PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of
        // the earlier notifications. Two messages in the same millisecond would still share one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (enroll.isNotEmpty()) "$enroll - $title" else title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(sound)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        // The id is also time-based, so each message adds a new notification instead of replacing
        // the last one.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }
}
