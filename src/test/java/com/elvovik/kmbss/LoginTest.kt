/*
 * Robolectric tests of ParentLoginActivity: a valid login, each kind of wrong input, and a saved
 * login. Firebase is started before each test and its instances are cleared after, so every test
 * gets a fresh FirebaseApp. The login helper builds the activity, fills both fields and clicks the
 * button. Server answers come later, so their results are awaited with waitUntil.
 */
package com.elvovik.kmbss

import android.widget.Button
import android.widget.EditText
import com.elvovik.kmbss.util.SessionManager
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() = startFirebase()

    @After
    fun tearDown() = FirebaseApp.clearInstancesForTest()

    private fun login(parentId: String, enroll: String): ParentLoginActivity {
        val activity = buildActivity(ParentLoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etParentId).setText(parentId)
        activity.findViewById<EditText>(R.id.etEnroll).setText(enroll)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun goodLoginIsSavedAndOpensDashboard() {
        val activity = login("P001", "e102")

        // The activity finishes itself after a good login, so waiting for that keeps the checks
        // below from reading a half-saved state.
        waitUntil { activity.isFinishing }

        assertEquals(ParentDashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val prefs = prefs()
        assertEquals(true, prefs.getBoolean("parent_logged_in", false))
        assertEquals("P001", prefs.getString("logged_parent_id", null))
        // The enrolment was typed as e102 and is saved as E102, so it is upper-cased before it is
        // stored.
        assertEquals("E102", prefs.getString("enroll", null))
        assertEquals("parent", prefs.getString("role", null))
        // Both children of the parent are saved as enrolment-to-name pairs, not only the one that
        // was typed in.
        assertEquals(
            setOf("E101" to "Asha Verma", "E102" to "Rohan Verma"),
            SessionManager(RuntimeEnvironment.getApplication()).getChildren().toSet()
        )
    }

    @Test
    fun wrongInputGivesItsMessage() {
        // A blank enrolment is refused before any request is made, so its toast is checked at once
        // without waiting.
        login("P001", " ")
        assertEquals("Please enter both fields", ShadowToast.getTextOfLatestToast())

        login("P999", "E101")
        // An unknown parent and an enrolment that belongs to another parent each get their own
        // message from the server's answer, so both are awaited.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Parent ID not found" }

        login("P001", "E201")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Enroll not found for this parent" }
    }

    @Test
    fun savedLoginSkipsToDashboard() {
        saveLogin("P002", "E201", mapOf("E201" to "Meera Khan"))

        val activity = buildActivity(ParentLoginActivity::class.java).setup().get()

        // With a login already saved, the activity starts the dashboard during setup, without any
        // click.
        assertEquals(ParentDashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
