/*
 * Keeps one list of messages as JSON in the app's cache directory: save replaces the whole file,
 * load decodes it back, and any exception in either is printed and swallowed.
 */
package com.elvovik.kmbss

import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

object MessageFileCache {

    private const val FILE_NAME = "messages_cache.json"

    fun save(context: Context, list: List<MessageModel>) {
        try {
            // writeText overwrites the file, so each save drops what the previous save stored.
            File(context.cacheDir, FILE_NAME).writeText(Json.encodeToString(list))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A missing or unreadable file gives an empty list.
     */
    fun load(context: Context): List<MessageModel> {
        val file = File(context.cacheDir, FILE_NAME)
        if (!file.exists()) return emptyList()

        return try {
            Json.decodeFromString(file.readText())
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
}
