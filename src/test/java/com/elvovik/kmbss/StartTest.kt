/*
 * Robolectric tests of the entry flow. MainActivity's chooser opens the parent login. A saved
 * login makes MainActivity jump to the dashboard and finish. Each dashboard tile starts its own
 * screen. Clicks are checked by reading the intent the activity started from its shadow, without
 * launching the target.
 */
package com.elvovik.kmbss

import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun chooserOpensParentLogin() {
        val activity = buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Staff", activity.findViewById<Button>(R.id.btnStaff).text)

        activity.findViewById<Button>(R.id.btnParent).performClick()

        assertEquals(ParentLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun savedLoginOpensDashboard() {
        saveLogin("P001", "E101", mapOf("E101" to "Asha Verma"))

        val activity = buildActivity(MainActivity::class.java).setup().get()

        assertEquals(ParentDashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // isFinishing shows the chooser closes itself after handing over to the dashboard.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dashboardTilesOpenTheirScreens() {
        val activity = buildActivity(ParentDashboardActivity::class.java).setup().get()
        val grid = activity.findViewById<GridLayout>(R.id.gridDashboard)
        val screens = mapOf(
            "Report card" to ReportActivity::class.java,
            "Messages" to MessageActivity::class.java,
            "Notifications" to NotificationPopupActivity::class.java,
            "Student notices" to StudentNotificationActivity::class.java,
            "Feedback" to FeedbackActivity::class.java,
            "Feedback history" to FeedbackHistoryActivity::class.java
        )
        // Equal counts show no tile is missing or extra. The loop then matches each tile by its
        // text, so the tile order does not matter.
        assertEquals(screens.size, grid.childCount)

        for (i in 0 until grid.childCount) {
            val tile = grid.getChildAt(i) as TextView
            tile.performClick()
            // nextStartedActivity removes each intent as it reads it, so every click is checked
            // against the one start it caused.
            assertEquals(screens[tile.text]?.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }
}
