/*
 * Stores a list of NotificationModel as JSON in one file in the app's cache directory, using
 * kotlinx.serialization. save overwrites the whole file. load returns an empty list when the file
 * is missing or cannot be read or parsed. clear deletes the file. Errors are printed and never
 * thrown to callers.
 */
package com.elvovik.kmbss

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

object NotificationFileCache {

    private const val FILE_NAME = "notifications_cache.json"

    fun save(context: Context, list: List<NotificationModel>) {
        try {
            val json = Json.encodeToString(list)
            val file = File(context.cacheDir, FILE_NAME)
            file.writeText(json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun load(context: Context): List<NotificationModel> {
        val file = File(context.cacheDir, FILE_NAME)
        if (!file.exists()) return emptyList()

        return try {
            val json = file.readText()
            // The target type, List<NotificationModel>, is inferred from the function's return
            // type.
            Json.decodeFromString(json)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun clear(context: Context) {
        val file = File(context.cacheDir, FILE_NAME)
        if (file.exists()) file.delete()
    }
}
