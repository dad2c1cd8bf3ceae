/*
 * Shows NotificationModel rows in a RecyclerView, each with a title, message, creation time and an
 * optional image loaded by Glide. The image appears only when the trimmed image_url starts with
 * "http". Tapping a row opens NotificationImageActivity only when that url starts with "https".
 * updateList swaps in a whole new list.
 */
package com.elvovik.kmbss

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class NotificationAdapter(private var list: List<NotificationModel>) :
    RecyclerView.Adapter<NotificationAdapter.Holder>() {

    fun updateList(newList: List<NotificationModel>) {
        list = newList
        // Rebinds every visible row, since no diff of old and new items is made.
        notifyDataSetChanged()
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvTitle)
        val message: TextView = v.findViewById(R.id.tvMessage)
        val time: TextView = v.findViewById(R.id.tvTime)
        val imgNotification: ImageView = v.findViewById(R.id.imgNotification)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_notification, parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]
        val context = holder.itemView.context

        holder.title.text = item.title
        holder.message.text = item.message
        holder.time.text = item.created_at

        // Trimming first lets a url with stray spaces still pass the prefix checks below.
        val imageUrl = item.image_url.trim()

        // The "http" prefix matches both http and https links.
        if (imageUrl.isNotEmpty() && imageUrl.startsWith("http")) {
            holder.imgNotification.visibility = View.VISIBLE

            Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_error)
                .centerCrop()
                .into(holder.imgNotification)

        } else {
            // Holders are recycled, so each row without an image must hide the view explicitly.
            // Otherwise it would keep the visibility of the row bound before.
            holder.imgNotification.visibility = View.GONE
        }

        // A new listener replaces the old one on every bind, so a recycled holder never opens a
        // previous item. Rows without an https image do nothing when tapped.
        holder.itemView.setOnClickListener {
            // Only secure image links open the full-screen view
            if (imageUrl.isNotEmpty() && imageUrl.startsWith("https")) {
                val intent = Intent(context, NotificationImageActivity::class.java)
                intent.putExtra("title", item.title)
                intent.putExtra("message", item.message)
                intent.putExtra("image", imageUrl)
                intent.putExtra("time", item.created_at)
                context.startActivity(intent)
            }
        }
    }
}
