/*
 * Binds a fixed list of SubjectMark rows to row_subject views. Each row shows the subject name and
 * the marks as obtained over full. The list is taken once at construction and there is no update
 * method, so showing new marks needs a new adapter.
 */
package com.elvovik.kmbss.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvovik.kmbss.R
import com.elvovik.kmbss.model.SubjectMark

class SubjectMarksAdapter(private val list: List<SubjectMark>) :
    RecyclerView.Adapter<SubjectMarksAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val subject: TextView = v.findViewById(R.id.tvSubject)
        val marks: TextView = v.findViewById(R.id.tvMarks)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_subject, parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]
        holder.subject.text = item.subject_name
        // For 48 obtained out of 50, the text reads 48/50.
        holder.marks.text = "${item.obtained_marks}/${item.full_marks}"
    }
}
