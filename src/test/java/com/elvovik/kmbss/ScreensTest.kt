/*
 * Robolectric tests of the parent's other screens: messages, notifications and their image view,
 * student notices, feedback submission and feedback history. Each test saves a login with
 * saveLogin, builds the screen, and waits with waitUntil for the server's answer. Rows are then
 * read through row, which makes and binds a holder outside any layout. rows collects one
 * TextView's text from every row of a RecyclerView.
 */
package com.elvovik.kmbss

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The !! throws if the screen has not set an adapter yet, so each call comes after a wait or
     * on a screen that sets one when it is created.
     */
    private fun rows(rv: RecyclerView, id: Int) = (0 until rv.adapter!!.itemCount).map { row(rv, it).text(id) }

    @Test
    fun messagesLoadAndStayForOffline() {
        saveLogin("P001", "E101", mapOf("E101" to "Asha Verma"))
        val activity = buildActivity(MessageActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvNotifications)

        // The test waits on the row count rather than on the adapter alone, because an adapter can
        // be set before the server's rows arrive.
        waitUntil { rv.adapter!!.itemCount == 2 }

        assertEquals(listOf("Fee reminder", "Homework"), rows(rv, R.id.tvTitle))
        // The first message is read and the second is new, so the label is hidden on row 0 and
        // shown on row 1.
        assertEquals(View.GONE, row(rv, 0).findViewById<View>(R.id.tvNew).visibility)
        assertEquals(View.VISIBLE, row(rv, 1).findViewById<View>(R.id.tvNew).visibility)
        // opened again, before any network call: the saved list
        val again = buildActivity(MessageActivity::class.java).create().get()
        // This screen is built with create() only and read without any wait, so it must show the
        // same titles straight from what the first screen saved.
        assertEquals(rows(rv, R.id.tvTitle), rows(again.findViewById(R.id.rvNotifications), R.id.tvTitle))
    }

    @Test
    fun notificationsOfActiveChildOpenTheirImage() {
        saveLogin("P001", "E101", mapOf("E101" to "Asha Verma"))
        val activity = buildActivity(NotificationPopupActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvNotifications)

        waitUntil { rv.adapter!!.itemCount > 0 }

        val titles = listOf("Winter break", "Sports day", "Annual function")
        assertEquals(titles, rows(rv, R.id.tvTitle))
        // Notifications are saved the same way: a second screen, just created, lists the same
        // titles in the same order.
        val again = buildActivity(NotificationPopupActivity::class.java).create().get()
        assertEquals(titles, rows(again.findViewById(R.id.rvNotifications), R.id.tvTitle))

        // The first notification has no image, so clicking it starts nothing. The second has one,
        // and clicking it opens NotificationImageActivity with the URL in the image extra.
        row(rv, 0).performClick() // no image
        assertNull(shadowOf(activity).nextStartedActivity)
        row(rv, 1).performClick()
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(NotificationImageActivity::class.java.name, image.component?.className)
        assertEquals("https://school.example/images/notice.png", image.getStringExtra("image"))
    }

    @Test
    fun notificationImageShowsNoticeOrError() {
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationImageActivity::class.java)
            .putExtra("title", "Sports day")
            .putExtra("message", "Asha runs the 100 m race on Friday.")
            .putExtra("time", "2025-12-08 11:00:00")
            .putExtra("image", "https://school.example/images/notice.png")
        // The extras are shown as given: the title, message and time texts are checked right after
        // setup.
        val shown = buildActivity(NotificationImageActivity::class.java, intent).setup().get()
        val screen = shown.window.decorView
        assertEquals("Sports day", screen.text(R.id.tvTitle))
        assertEquals("Asha runs the 100 m race on Friday.", screen.text(R.id.tvMessage))
        assertEquals("2025-12-08 11:00:00", screen.text(R.id.tvTime))
        val img = shown.findViewById<ImageView>(R.id.imgFull)
        // Glide puts the placeholder first, then the image the server sent
        val art = listOf(R.drawable.ic_image_placeholder, R.drawable.ic_image_error)
        // This passes once the drawable is neither of the two resource drawables, that is, once
        // the loaded image has replaced the placeholder.
        waitUntil { img.drawable != null && shadowOf(img.drawable).createdFromResId !in art }

        intent.putExtra("image", "ftp://school.example/images/notice.png")
        // The same intent is reused with an ftp URL. It ends in the error drawable and the Image
        // not available toast, both checked right after setup without waiting.
        val broken = buildActivity(NotificationImageActivity::class.java, intent).setup().get()
        val error = broken.findViewById<ImageView>(R.id.imgFull).drawable
        assertEquals(R.drawable.ic_image_error, shadowOf(error).createdFromResId)
        assertEquals("Image not available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun studentNoticesGreetTheParents() {
        saveLogin("P002", "E201", mapOf("E201" to "Meera Khan"))
        val activity = buildActivity(StudentNotificationActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.lvNotifications)

        // The greeting is built from the active child's saved name, so it is there before the
        // notices arrive.
        assertEquals("Hi, Parents of Meera Khan", activity.window.decorView.text(R.id.tvGreeting))
        waitUntil { list.adapter != null }
        assertEquals(3, list.adapter.count)
        // The list items are plain strings, so getItem returns the notice text itself; index 2 is
        // the third notice.
        assertEquals("Spelling bee results are out.", list.adapter.getItem(2))
    }

    @Test
    fun feedbackIsSubmittedAndListed() {
        saveLogin("P003", "E301", mapOf("E301" to "Kabir Singh"))
        val form = buildActivity(FeedbackActivity::class.java).setup().get()
        val submit = form.findViewById<Button>(R.id.btnSubmit)

        submit.performClick()
        // An empty field is refused on the device with a toast, and the form stays open.
        assertEquals("Enter feedback", ShadowToast.getTextOfLatestToast())

        form.findViewById<EditText>(R.id.etFeedback).setText("Please start a chess club.")
        submit.performClick()
        // After a successful submit the form closes itself, which is the signal that the server
        // accepted it.
        waitUntil { form.isFinishing }
        assertEquals("Feedback submitted", ShadowToast.getTextOfLatestToast())

        val history = buildActivity(FeedbackHistoryActivity::class.java).setup().get()
        val rv = history.findViewById<RecyclerView>(R.id.rvFeedback)
        waitUntil { rv.adapter!!.itemCount > 0 }
        // The history holds only the message just sent. The server keeps submitted feedback in
        // memory, so a later screen in the same run sees it.
        assertEquals(listOf("Please start a chess club."), rows(rv, R.id.tvFeedbackMessage))
    }

    @Test
    fun feedbackHistoryShowsRepliesWhereGiven() {
        saveLogin("P001", "E101", mapOf("E101" to "Asha Verma"))
        val activity = buildActivity(FeedbackHistoryActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvFeedback)

        waitUntil { rv.adapter!!.itemCount == 2 }

        val replied = row(rv, 0)
        // The first entry has a reply, so its reply block is shown with the reply text and date.
        assertEquals(View.VISIBLE, replied.findViewById<View>(R.id.layoutAdminReply).visibility)
        assertEquals("We have spoken to the driver.", replied.text(R.id.tvAdminReply))
        assertEquals("2025-11-21 10:00:00", replied.text(R.id.tvReplyDate))
        // The second entry has no reply, so its whole block is GONE rather than shown empty.
        assertEquals(View.GONE, row(rv, 1).findViewById<View>(R.id.layoutAdminReply).visibility)
    }
}
