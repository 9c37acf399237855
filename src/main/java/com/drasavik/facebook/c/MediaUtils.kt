/*
 * Reads a video file's duration from its container metadata through MediaMetadataRetriever and
 * converts it to whole seconds.
 */
package com.drasavik.facebook.c

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

/** Returns the video duration in seconds, or null when it cannot be parsed. */
fun File.getVideoDuration(context: Context): Long? {
    var timeMilli: Long? = 0
    var retriever: MediaMetadataRetriever? = null
    try {
        retriever = MediaMetadataRetriever()
        val uri = Uri.fromFile(this)
        retriever.setDataSource(context, uri)
        val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        timeMilli = time.toLongOrNull()
    } catch (ex: Exception) {
        ex.printStackTrace()
    } finally {
        if (retriever != null) {
            retriever.release()
        }
    }
    // Integer division truncates, so 61999 ms gives 61; if setDataSource or extraction throws,
    // timeMilli keeps its initial 0 and the result is 0.
    return timeMilli?.div(1000)
}
