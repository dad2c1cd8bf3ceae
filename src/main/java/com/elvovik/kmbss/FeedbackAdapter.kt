/*
 * Shows feedback entries in a RecyclerView, with each row displaying the message, its date and,
 * when present, an admin reply with its own date. The hosting screen replaces the whole list
 * through updateList, which triggers a full rebind.
 */
package com.elvovik.kmbss

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class FeedbackAdapter(private var list: List<FeedbackModel>) :
    RecyclerView.Adapter<FeedbackAdapter.Holder>() {

    fun updateList(newList: List<FeedbackModel>) {
        list = newList
        // No per-item diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row does not repeat
     * the lookups.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val msg: TextView = v.findViewById(R.id.tvFeedbackMessage)
        val date: TextView = v.findViewById(R.id.tvFeedbackDate)
        val reply: TextView = v.findViewById(R.id.tvAdminReply)
        val replyDate: TextView = v.findViewById(R.id.tvReplyDate)
        val replyLayout: LinearLayout = v.findViewById(R.id.layoutAdminReply)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_feedback, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]

        holder.msg.text = item.message
        holder.date.text = item.created_at

        // Null and empty replies both hide the reply block.
        if (!item.admin_reply.isNullOrEmpty()) {
            holder.replyLayout.visibility = View.VISIBLE
            holder.reply.text = item.admin_reply
            // replied_at may be null even when a reply exists, and it is then shown blank.
            holder.replyDate.text = item.replied_at ?: ""
        } else {
            // GONE is set explicitly because a recycled holder may still show the reply of an
            // earlier row.
            holder.replyLayout.visibility = View.GONE
        }
    }
}
