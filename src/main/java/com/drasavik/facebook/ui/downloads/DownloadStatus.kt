package com.drasavik.facebook.ui.downloads

/**
 * Each status carries a fixed integer code from 0 to 4.
 */
enum class DownloadStatus(private val code: Int) {
    PENDING(0),  /* The download hasn't started yet. */
    RUNNING(1),  /* The download has started. */
    COMPLETED(2),  /* The download has completed successfully. */
    ERROR(3),
    PAUSED(4)
}
