/*
 * The app's Room database: one table of cached chat messages.
 */
package dev.quavivia.chat.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ChatMessageEntity::class], version = 1, exportSchema = false)
abstract class QuaviviaDatabase : RoomDatabase() {
    abstract fun chatMessages(): ChatMessageDao

    companion object {
        fun open(context: Context): QuaviviaDatabase =
            Room.databaseBuilder(context, QuaviviaDatabase::class.java, "quavivia.db").build()
    }
}
