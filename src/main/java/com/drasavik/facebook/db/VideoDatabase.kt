/*
 * Room database over the VideoItem table in videos.db, shared as one lazily built instance.
 */
package com.drasavik.facebook.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [VideoItem::class], version = 1)
abstract class VideoDatabase : RoomDatabase() {
    abstract fun videoDao(): VideoDao

    companion object {
        @Volatile
        private var instance: VideoDatabase? = null

        fun getDatabase(context: Context): VideoDatabase {
            // The second null check under the lock stops two racing threads from each building a
            // database.
            return instance ?: synchronized(this) {
                val database = instance ?: Room.databaseBuilder(context.applicationContext, VideoDatabase::class.java, "videos.db").build()
                instance = database
                database
            }
        }
    }
}
