/*
 * Shows MessageModel rows in a RecyclerView. Each row is inflated from row_message and gets the
 * message's title, text and created_at. A "new" label is shown only when is_new is 1. updateList
 * swaps in a whole new list and redraws every row, so callers hand over a fresh list instead of
 * changing the old one in place.
 */
package com.elvovik.kmbss

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MessageAdapter(private var list: List<MessageModel>, private val context: Context) :
    RecyclerView.Adapter<MessageAdapter.Holder>() {

    fun updateList(newList: List<MessageModel>) {
        list = newList
        notifyDataSetChanged()
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvTitle)
        val message: TextView = v.findViewById(R.id.tvMessage)
        val time: TextView = v.findViewById(R.id.tvTime)
        val newMark: TextView = v.findViewById(R.id.tvNew)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.row_message, parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]

        holder.title.text = item.title
        holder.message.text = item.message
        holder.time.text = item.created_at
        // Any is_new other than 1, such as 0, hides the label with GONE, so it also gives up its
        // space in the row.
        holder.newMark.visibility = if (item.is_new == 1) View.VISIBLE else View.GONE
    }
}
