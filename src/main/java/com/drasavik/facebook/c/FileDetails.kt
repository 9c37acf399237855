/*
 * Shows a details dialog for one downloaded video. The title comes from the VideoItem, while
 * duration, path, size and modification time are read from the file on disk at its filePath.
 */
package com.drasavik.facebook.c

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.drasavik.facebook.db.VideoItem
import fb.videodownloader.downloadvideos.facebook.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object FileDetails {
    @SuppressLint("SimpleDateFormat")
    fun show(context: Context, videoItem: VideoItem) {
        // The first positiveButton call sets the label and the second attaches the dismiss
        // callback; the custom view must be set here so that getCustomView can return it below.
        val dialog = MaterialDialog(context)
            .title(R.string.btn_detail)
            .customView(R.layout.layout_file_details_dialog, scrollable = true)
            .positiveButton(R.string.ok)
            .positiveButton { materialDialog -> materialDialog.dismiss() }
        val dialogView = dialog.getCustomView()
        val tvFileName : AppCompatTextView = dialogView.findViewById(R.id.tvFileName)
        val tvPath : AppCompatTextView = dialogView.findViewById(R.id.tvPath)
        val tvDuration : AppCompatTextView = dialogView.findViewById(R.id.tvDuration)
        val tvSize : AppCompatTextView = dialogView.findViewById(R.id.tvSize)
        val tvCreatedTime : AppCompatTextView = dialogView.findViewById(R.id.tvCreatedTime)

        tvFileName.text = videoItem.title
        val file = File(videoItem.filePath)
        val videoDuration = file.getVideoDuration(context)
        // When the duration cannot be read, let yields null and the field is left without text.
        tvDuration.text = videoDuration?.let { formatDuration(it) }
        tvPath.text = file.absolutePath
        tvSize.text = formatFileSize(file.length())
        // The file's last-modified time is shown as its creation time; it is 0 when the file
        // cannot be read.
        val time = Date(file.lastModified())
        val dateFormat = SimpleDateFormat("MM/dd/yyyy hh:mm:ss")
        tvCreatedTime.text = dateFormat.format(time)
        dialog.show()
    }

}
