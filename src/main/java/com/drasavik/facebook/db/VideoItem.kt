/*
 * Room entity for the videos table: one row per video, holding its okdownload task id, title,
 * URLs, file path, download status and byte progress.
 */
package com.drasavik.facebook.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.liulishuo.okdownload.StatusUtil

/**
 * An id of 0 lets Room generate the key on insert; taskId and createdAt default to -1, and status
 * defaults to COMPLETED.
 */
@Entity(tableName = "videos")
data class VideoItem(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,
    @ColumnInfo(name = "task_id")
    var taskId: Int = -1,
    @ColumnInfo(name = "created_at")
    var createdAt: Long = -1,
    @ColumnInfo(name = "title")
    var title: String = "",
    @ColumnInfo(name = "file_path")
    var filePath: String = "",
    @ColumnInfo(name = "video_url")
    var videoUrl: String = "",
    @ColumnInfo(name = "image_url")
    var imageUrl: String = "",
    @ColumnInfo(name = "status")
    var status: StatusUtil.Status = StatusUtil.Status.COMPLETED,
    @ColumnInfo(name = "total_offset")
    var totalOffset: Long = 0L,
    @ColumnInfo(name = "total_length")
    var totalLength: Long = 0L
)
