/*
 * Shows one notification on a full screen: its title, message, time and image. These come from the
 * intent extras "title", "message", "image" and "time", the keys NotificationAdapter sets. Each
 * missing extra becomes an empty string. The image is loaded with Glide only when its url starts
 * with "http". Otherwise the error drawable is shown together with a short toast.
 */
package com.elvovik.kmbss

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class NotificationImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_image)

        val img = findViewById<ImageView>(R.id.imgFull)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        val tvMsg = findViewById<TextView>(R.id.tvMessage)
        val tvTime = findViewById<TextView>(R.id.tvTime)

        val title = intent.getStringExtra("title") ?: ""
        val message = intent.getStringExtra("message") ?: ""
        val image = intent.getStringExtra("image") ?: ""
        val time = intent.getStringExtra("time") ?: ""

        tvTitle.text = title
        tvMsg.text = message
        tvTime.text = time

        // Glide shows the placeholder while loading and switches to the error drawable if the load
        // fails.
        if (image.isNotEmpty() && image.startsWith("http")) {

            Glide.with(this)
                .load(image)
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_error)
                .into(img)

        } else {
            img.setImageResource(R.drawable.ic_image_error)
            Toast.makeText(this, "Image not available", Toast.LENGTH_SHORT).show()
        }
    }
}
