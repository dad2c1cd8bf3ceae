/*
 * Robolectric tests of MyFirebaseService. A data push is stored in kmbss_prefs and posted as a
 * notification that opens NotificationPopupActivity. A new token reaches save_token.php only once
 * an enrolment is saved. A failed refreshToken is only logged. posted reads the title and tap
 * intent of every notification from the shadow NotificationManager. keptTokens reads the server's
 * token list back through a GET of the same endpoint.
 */
package com.elvovik.kmbss

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyFirebaseServiceTest {

    @Before
    fun setUp() = startFirebase()

    @After
    fun tearDown() = FirebaseApp.clearInstancesForTest()

    private fun service() = Robolectric.buildService(MyFirebaseService::class.java).create().get()

    private fun posted() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.contentIntent }

    @Test
    fun pushMessageBecomesNotification() {
        val data = Bundle().apply {
            putString("title", "Sports day")
            putString("body", "Asha runs the 100 m race on Friday.")
            putString("channel_id", "main_channel")
            putString("enroll", "E101")
            putString("image_url", "https://school.example/images/notice.png")
        }
        // A RemoteMessage built straight from a Bundle carries these keys as its data fields.
        service().onMessageReceived(RemoteMessage(data))

        val prefs = prefs()
        assertEquals("Sports day", prefs.getString("last_notification_title", null))
        assertEquals("Asha runs the 100 m race on Friday.", prefs.getString("last_notification_body", null))
        assertEquals("E101", prefs.getString("last_notification_enroll", null))
        assertEquals("https://school.example/images/notice.png", prefs.getString("last_notification_image", null))
        val (title, tap) = posted().single()
        // The posted title is the enrolment, a dash, then the push title, as in E101 - Sports day.
        assertEquals("E101 - Sports day", title)
        assertEquals(NotificationPopupActivity::class.java.name, shadowOf(tap).savedIntent.component?.className)

        // A push with only a title still makes a notification, and its title stays unchanged
        // because there is no enrolment to put in front of it.
        service().onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Winter break") }))
        assertTrue(posted().any { it.first == "Winter break" })
    }

    private fun keptTokens() =
        JSONObject(URL("https://school.example/online/admin/save_token.php").readText()).getJSONArray("tokens").toString()

    @Test
    fun newTokenIsSavedForTheEnrolment() {
        val service = service()
        // This token is sent before any enrolment is saved, and the last assertion checks that it
        // never reaches the server.
        service.onNewToken("token-before-login")
        prefs().edit().putString("enroll", "E201").putString("role", "parent").commit()

        service.onNewToken("token-of-E201")

        // The token is sent asynchronously, so the check polls until the server lists it.
        waitUntil { "token-of-E201" in keptTokens() }
        assertTrue("""{"enroll":"E201","token":"token-of-E201","role":"parent"}""" in keptTokens())
        assertFalse("token-before-login" in keptTokens())
    }

    @Test
    fun refreshTokenFailureIsOnlyLogged() {
        saveLogin("P001", "E101", mapOf("E101" to "Asha Verma"))

        MyFirebaseService.refreshToken(RuntimeEnvironment.getApplication())

        // The only check is this log line under the service's tag: the call must end in that
        // message rather than throw.
        waitUntil { ShadowLog.getLogsForTag("MyFirebaseService").any { it.msg.startsWith("refreshToken failed") } }
    }
}
