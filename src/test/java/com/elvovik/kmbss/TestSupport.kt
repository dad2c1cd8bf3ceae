package com.elvovik.kmbss

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, as the device's main thread does, until [done] holds; fails after 15 s. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Starts Firebase as a device does at process start, from the manifest's provider. */
fun startFirebase() {
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.elvovik.kmbss.firebaseinitprovider")
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("kmbss_prefs", Context.MODE_PRIVATE)

/** The login as ParentLoginActivity saves it; [children] maps each enrolment to its name. */
fun saveLogin(parentId: String, enroll: String, children: Map<String, String>) {
    prefs().edit()
        .putBoolean("parent_logged_in", true)
        .putString("logged_parent_id", parentId)
        .putStringSet("logged_student_enrolls", children.keys)
        .putString("enroll", enroll)
        .putString("role", "parent")
        .putString("student_names_map", JSONObject(children).toString())
        .commit()
}

/** Row [position] of [rv], made and bound by its adapter. */
@Suppress("UNCHECKED_CAST")
fun row(rv: RecyclerView, position: Int): View {
    val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    val holder = adapter.createViewHolder(rv, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}
