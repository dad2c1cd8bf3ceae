/*
 * Robolectric tests of ReportActivity. With one saved child, the screen loads that child's report
 * at once, shows the summary and subject rows, opens the report PDF in a viewer, and reloads when
 * the exam or year spinner changes. With several children, it first asks for one in a dialog. text
 * and subjects are small helpers that read a TextView and count the subject rows.
 */
package com.elvovik.kmbss

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReportTest {

    private fun ReportActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ReportActivity.subjects() = findViewById<RecyclerView>(R.id.rvReport).adapter?.itemCount ?: 0

    @Test
    fun oneChildLoadsAtOnce() {
        saveLogin("P001", "E101", mapOf("E101" to "Asha Verma"))
        val activity = buildActivity(ReportActivity::class.java).setup().get()

        // Waiting on both the subject count and the result text covers both answers, whichever
        // arrives last.
        waitUntil { activity.subjects() == 3 && activity.text(R.id.tvResult).isNotEmpty() }

        assertEquals("Asha Verma", activity.text(R.id.tvStudent))
        assertEquals("Enroll: E101", activity.text(R.id.tvEnroll))
        assertEquals("Roll: 7", activity.text(R.id.tvRoll))
        assertEquals("Class: Class II  Sec A", activity.text(R.id.tvClass))
        assertEquals("Exam: Periodic Test - I", activity.text(R.id.tvSummary))
        assertEquals("Total: 133/150", activity.text(R.id.tvTotal))
        // 133/150 is 88.666…, shown rounded to two decimals as 88.67%.
        assertEquals("PC: 88.67%", activity.text(R.id.tvPercent))
        assertEquals("Rank: 1", activity.text(R.id.tvRank))
        assertEquals("PASS", activity.text(R.id.tvResult))
        val rv = activity.findViewById<RecyclerView>(R.id.rvReport)
        assertEquals("Maths", row(rv, 2).findViewById<TextView>(R.id.tvSubject).text)
        assertEquals("48/50", row(rv, 2).findViewById<TextView>(R.id.tvMarks).text)

        activity.findViewById<Button>(R.id.btnDownloadPdf).performClick()
        val pdf = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertEquals("https", pdf.data?.scheme)
        // The PDF link carries the child's enrolment, the selected year and the exam code, PT1 for
        // the first exam.
        assertEquals(
            "/schoolonline/school_api/api/generate_report_pdf.php?enroll=E101&year=2025&exam=PT1&block=A&group=MOR",
            "${pdf.data?.path}?${pdf.data?.query}"
        )

        // Changing the selection alone triggers a new load; no button is clicked.
        activity.findViewById<Spinner>(R.id.spinnerExam).setSelection(3) // TT1
        waitUntil { activity.text(R.id.tvTotal) == "Total: 205/240" }
        assertEquals("Exam: Terminal Test - I", activity.text(R.id.tvSummary))
        assertEquals("Rank: 2", activity.text(R.id.tvRank))

        activity.findViewById<Spinner>(R.id.spinnerYear).setSelection(1) // 2026: no marks
        waitUntil { activity.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        // With no marks, the bottom summary is hidden instead of keeping the previous exam's
        // numbers.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutBottomSummary).visibility)
    }

    @Test
    fun severalChildrenAreChosenFromDialog() {
        saveLogin("P001", "E101", mapOf("E101" to "Asha Verma", "E102" to "Rohan Verma"))
        val activity = buildActivity(ReportActivity::class.java).setup().get()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val names = (0 until dialog.listView.count).map { dialog.listView.getItemAtPosition(it).toString() }
        // The index is looked up by name, so the test does not depend on the order in which the
        // dialog lists the children.
        dialog.listView.performItemClick(null, names.indexOf("Rohan Verma"), 0)

        waitUntil { activity.text(R.id.tvStudent) == "Rohan Verma" }
        // The chosen child's own class and section replace the first child's, which shows the load
        // used the picked enrolment.
        assertEquals("Class: Kindergarten  Sec B", activity.text(R.id.tvClass))
    }
}
