/*
 * Builds the parent's home grid when the screen is created. Features marked visible each get one
 * TextView tile, inflated from row_dashboard_feature, with its title, top icon and background
 * taken from the feature. Tapping a tile starts the activity class paired with that feature. The
 * tiles are made only in code, so the grid's order and number of tiles follow this list.
 */
package com.elvovik.kmbss

import android.content.Intent
import android.os.Bundle
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elvovik.kmbss.model.DashboardFeature

/**
 * The parent's home: one tile a feature, each opening its screen.
 */
class ParentDashboardActivity : AppCompatActivity() {

    /**
     * Each feature is paired with the screen it opens, so adding a screen takes a single entry
     * here.
     */
    private val features = listOf(
        DashboardFeature("report", "Report card", R.drawable.ic_report, true) to ReportActivity::class.java,
        DashboardFeature("messages", "Messages", R.drawable.ic_message, true) to MessageActivity::class.java,
        DashboardFeature("notifications", "Notifications", R.drawable.ic_notifications, true) to NotificationPopupActivity::class.java,
        DashboardFeature("student_notices", "Student notices", R.drawable.ic_student_notice, true) to StudentNotificationActivity::class.java,
        DashboardFeature("feedback", "Feedback", R.drawable.ic_feedback, true) to FeedbackActivity::class.java,
        DashboardFeature("feedback_history", "Feedback history", R.drawable.ic_feedback_history, true) to FeedbackHistoryActivity::class.java
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_dashboard)

        val grid = findViewById<GridLayout>(R.id.gridDashboard)

        for ((feature, screen) in features.filter { it.first.visible }) {
            // With attachToRoot false, the tile gets the grid's layout params but joins the grid
            // only through addView below. The cast needs the row layout's root to be a TextView,
            // or it throws ClassCastException.
            val tile = layoutInflater.inflate(R.layout.row_dashboard_feature, grid, false) as TextView
            tile.text = feature.title
            // The icon goes in the top slot (start, top, end, bottom), so it sits above the title.
            tile.setCompoundDrawablesWithIntrinsicBounds(0, feature.iconRes, 0, 0)
            tile.setBackgroundResource(feature.bgRes)
            tile.setOnClickListener { startActivity(Intent(this, screen)) }
            grid.addView(tile)
        }
    }
}
