/*
 * Room access to the videos table: a download adds a row, which can later be found by its file
 * path and deleted.
 */
package com.drasavik.facebook.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface VideoDao {
    /**
     * Returns the new row's id.
     */
    @Insert
    fun insert(item: VideoItem): Long

    @Query("SELECT * FROM videos WHERE file_path = :path LIMIT 1")
    fun findByFilePath(path: String): VideoItem?

    @Delete
    fun delete(item: VideoItem)
}
