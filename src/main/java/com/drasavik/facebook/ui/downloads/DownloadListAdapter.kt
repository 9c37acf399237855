/*
 * Shows saved videos as RecyclerView rows and lets each row control its download through
 * OkDownload. On each bind, the adapter rebuilds a DownloadTask from the item's URL, the app
 * folder and the title. If the dispatcher already holds a matching task, it hands that task and
 * the holder to the DownloadStatusListener, and then bindData fills the row. Each holder stores
 * its action state as the tag on the action icon. bindData sets that tag from the item's
 * StatusUtil status, and the icon's click handler reads it to pause, resume, retry or play, then
 * writes the next tag. Status updates come back through onStatusChanged, which writes into items
 * and requests a rebind.
 */
package com.drasavik.facebook.ui.downloads

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.MediaScannerConnection
import android.media.MediaScannerConnection.MediaScannerConnectionClient
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.crashlytics.android.core.CrashlyticsCore
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.StatusUtil
import com.bumptech.glide.Glide
import fb.videodownloader.downloadvideos.facebook.R.id as Id
import com.drasavik.facebook.c.AppDirectory
import com.drasavik.facebook.c.FileDetails
import com.drasavik.facebook.db.VideoItem
import com.drasavik.facebook.ui.home.DownloadStatusListener
import com.drasavik.facebook.ui.util.showToast

import fb.videodownloader.downloadvideos.facebook.R

import kotlinx.android.extensions.LayoutContainer

import org.jetbrains.anko.runOnUiThread

import java.io.File
import timber.log.Timber

/**
 * Callers may replace items through the var. deleteButtonClick runs when the row's delete button
 * is tapped. videoButtonClick runs when the row, the cover or a completed action icon is tapped.
 */
class DownloadListAdapter(
    var items: List<VideoItem>,
    private val context: Context,
    private val downloadListener: DownloadStatusListener,
    private val deleteButtonClick: (VideoItem) -> Unit,
    private val videoButtonClick: (VideoItem) -> Unit
) : RecyclerView.Adapter<DownloadListAdapter.VideoViewHolder>() {

    init {
        // Stable ids rely on getItemId giving the same value for the same item across rebinds;
        // here that value comes from the title.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.video_item, parent, false)
        return VideoViewHolder(context, view)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The title's Int hash is widened to Long, so two items with equal titles share one id, and a
     * changed title yields a new id.
     */
    override fun getItemId(position: Int): Long = items[position].title.hashCode().toLong()

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val videoItem = items[position]

        // Uses the same URL, folder and file name as the resume path in bindData, so this task can
        // be compared against tasks already held by the dispatcher.
        val downloadTask = DownloadTask.Builder(videoItem.videoUrl, AppDirectory.getAppFolder().absolutePath, videoItem.title).build()
        if (OkDownload.with().downloadDispatcher().findSameTask(downloadTask) != null) {
            // Runs before bindData so that a live download's progress is routed to this holder as
            // it is rebound.
            downloadListener.bindViewHolder(downloadTask, holder)
        }

        holder.bindData(videoItem, deleteButtonClick, videoButtonClick, downloadListener)

    }

    /**
     * Declared inner so that onStatusChanged can reach the adapter's items and notifyItemChanged.
     */
    inner class VideoViewHolder(val context: Context, itemView: View) :
        RecyclerView.ViewHolder(itemView), LayoutContainer {

        /**
         * The row's root view serves as the LayoutContainer, so all lookups search within this
         * row.
         */
        override val containerView: View
            get() = itemView

        /** The row's view with that id, or null. */
        fun <T : View> findCachedViewById(id: Int): T? = containerView.findViewById(id)

        /**
         * TextUtils.isEmpty is true for null as well, so url is non-null inside the block. A
         * string containing "http" is loaded as a remote URL; anything else is treated as a local
         * path, e.g. "/sdcard/x.mp4" becomes a file Uri. Exceptions thrown while starting the load
         * are reported to Crashlytics rather than propagated.
         */
        fun loadImage(url: String?) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    if (url!!.contains("http")) {
                        Glide.with(itemView.context)
                            .load(url)
                            .into(containerView.findViewById<ImageView>(Id.ivVideoCover))
                    } else {
                        Glide.with(itemView.context)
                            .load(Uri.fromFile(File(url)))
                            .into(containerView.findViewById<ImageView>(Id.ivVideoCover))
                    }
                } catch (e: Exception) {
                    CrashlyticsCore.getInstance().logException(e)
                }
            }
        }

        fun exportToGallery(filePath: String, showMessage: Boolean) {

            MediaScannerConnection.scanFile(
                context,
                arrayOf(filePath),
                arrayOf("video/*"),
                object : MediaScannerConnectionClient {
                    override fun onMediaScannerConnected() {
                        Timber.d("onMediaScannerConnected")

                    }

                    override fun onScanCompleted(path: String?, uri: Uri?) {
                        Timber.d("onScanCompleted")
                        // The scanner callback is not guaranteed to arrive on the main thread, so
                        // the toast is posted to the UI thread.
                        context.runOnUiThread {
                            if (showMessage) {
                                showToast(R.string.exported_to_gallery)
                            }
                        }
                    }
                })

        }

        /**
         * Builds the overflow menu for one row each time it is opened, with share, export and
         * details actions bound to this item.
         */
        private fun showPopupMenu(targetView: View,videoItem:VideoItem) {

            val popup = PopupMenu(context, targetView)
            popup.menuInflater
                .inflate(R.menu.menu_downloads, popup.menu)
            popup.setOnMenuItemClickListener { menuItem ->

                when {
                    menuItem.itemId == R.id.menu_share_action -> {
                        shareVideo(videoItem)
                    }

                    menuItem.itemId == R.id.menu_export_to_gallery -> {
                        exportToGallery(videoItem.filePath, true)
                    }

                    menuItem.itemId == R.id.menu_details -> {
                        FileDetails.show(context,videoItem)
                    }
                }
                // Returns true for every item, so the click counts as handled even when no branch
                // matched.
                true
            }
            popup.show()
        }

        fun onStatusChanged(status: StatusUtil.Status) {
            // adapterPosition is -1 when the holder is not bound to a position, and it can exceed
            // the list if items was replaced, so both cases are skipped.
            val currentPosition = adapterPosition
            if (currentPosition < items.size && currentPosition != -1) {
                items[currentPosition].status = status
                // This triggers onBindViewHolder, which runs bindData again and resets the action
                // icon from the new status.
                notifyItemChanged(currentPosition)
            }
        }

        /**
         * Prefers the stored image URL; when that is empty, it passes the video's file path so
         * that the cover is drawn from the downloaded file.
         */
        private fun loadCover(videoItem: VideoItem) {
            if (TextUtils.isEmpty(videoItem.imageUrl)) {
                loadImage(videoItem.filePath)
            } else {
                loadImage(videoItem.imageUrl)

            }

        }


        private fun shareVideo(videoItem: VideoItem) {
            // Requires context to be an Activity, since the cast fails otherwise. The authority
            // string must match the FileProvider declared for the app, or getUriForFile throws.
            val shareIntent = ShareCompat.IntentBuilder.from(context as Activity)
                .setType("video/*")
                .setStream(
                    FileProvider.getUriForFile(
                        context,
                        "fb.videodownloader.downloadvideos.facebook.provider",
                        File(videoItem.filePath)
                    )
                ).intent


            // Starts the chooser target only when some app can handle the intent, so a device
            // without a handler does not throw.
            if (shareIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(shareIntent)
            }
        }

        /**
         * Sends the video as an explicit ACTION_SEND to an activity whose class name contains
         * "com.facebook.composer", instead of showing a chooser. The file is shared through the
         * same FileProvider authority as shareVideo.
         */
        private fun shareToFacebook(videoItem: VideoItem) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "video/*"
            val fileName: String = videoItem.filePath

            intent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    context,
                    "fb.videodownloader.downloadvideos.facebook.provider",
                    File(fileName)
                )
            )

            val pm: PackageManager = context.packageManager
            val appsList: List<ResolveInfo> = pm.queryIntentActivities(intent, 0)
            var isFacebookInstalled = false

            // Send straight to Facebook's composer activity when one can take the video
            for (res in appsList) {
                val activityName = res.activityInfo.name!!
                if (activityName.contains("com.facebook.composer")) {
                    val name = ComponentName(
                        res.activityInfo.applicationInfo.packageName!!,
                        res.activityInfo.name
                    )
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    // NEW_TASK lets the start work from a non-Activity context.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    intent.component = name
                    context.startActivity(intent)
                    isFacebookInstalled = true

                }
            }
            // The flag stays false when no listed activity matched the composer name, and that
            // case is reported with a toast.
            if (!isFacebookInstalled) {
                context.showToast("Facebook hasn't been installed")
            }
        }

        /**
         * Runs on every bind because holders are recycled, so each listener is reattached and
         * captures the current item rather than a previous row's.
         */
        fun bindData(
            item: VideoItem,
            deleteButtonClick: (VideoItem) -> Unit,
            videoButtonClick: (VideoItem) -> Unit,
            downloadListener: DownloadStatusListener
        ) {

            val title = containerView.findViewById<TextView>(Id.tvTitle)
            title.text = item.title

            containerView.findViewById<Button>(Id.btnDelete).setOnClickListener {
                deleteButtonClick(item)
                // The caller's delete callback runs first, then any download for the item's task
                // id is cancelled.
                OkDownload.with().downloadDispatcher().cancel(item.taskId)
            }

            itemView.setOnClickListener {
                videoButtonClick(item)
            }

            containerView.findViewById<ImageView>(Id.ivVideoCover).setOnClickListener {
                videoButtonClick(item)
            }

            containerView.findViewById<Button>(Id.btnRepost).setOnClickListener {
                shareToFacebook(item)
            }

            containerView.findViewById<MaterialButton>(Id.btnShare).setOnClickListener {
                shareVideo(item)
            }

            containerView.findViewById<ImageButton>(Id.btnMore).setOnClickListener {
                showPopupMenu(it,item)
            }

            containerView.findViewById<ImageView>(Id.ivAction).setOnClickListener {

                // The tag holds the state written by bindData or by an earlier tap. Tags are
                // compared by reference with ===, and a null tag makes the tap do nothing.
                val tag = it.tag
                if (tag != null) {
                    when {
                        tag === DownloadStatus.RUNNING -> {
                            Timber.d("Pausing")
                            // Pausing cancels the task in the dispatcher; the PAUSED tag means the
                            // next tap takes the resume branch.
                            OkDownload.with().downloadDispatcher().cancel(item.taskId)
                            it.tag = DownloadStatus.PAUSED
                            loadCover( item)
                        }

                        tag === DownloadStatus.PAUSED -> {
                            Timber.d("Resuming")

                            // A new task is built with the same URL, folder and file name.
                            // setPassIfAlreadyCompleted(false) makes it run even if the file was
                            // already finished. Progress callbacks come on the UI thread at most
                            // every 500 ms, so the listener can update views directly.
                            val task = DownloadTask.Builder(item.videoUrl, AppDirectory.getAppFolder())
                                .setFilename(item.title)
                                .setMinIntervalMillisCallbackProcess(500)
                                .setPassIfAlreadyCompleted(false)
                                .setAutoCallbackToUIThread(true)
                                .build()

                            task.enqueue(downloadListener)
                            // Binding after enqueue routes this task's callbacks to this row.
                            downloadListener.bindViewHolder(task, this)

                            it.tag = DownloadStatus.RUNNING
                            loadCover( item)

                        }
                        tag === DownloadStatus.PENDING -> {
                            Timber.d("Canceling")

                            // A queued download is cancelled before it starts, and the row shows
                            // as paused, so the next tap resumes it.
                            OkDownload.with().downloadDispatcher().cancel(item.taskId)

                            it.tag = DownloadStatus.PAUSED
                            loadCover( item)

                        }
                        tag === DownloadStatus.ERROR -> {
                            Timber.d("Retrying")
                            // Records a retry event in Firebase Analytics, then restarts exactly
                            // as the resume branch does.
                            FirebaseAnalytics.getInstance(context).logEvent("download_retry",null)

                            val task = DownloadTask.Builder(item.videoUrl, AppDirectory.getAppFolder())
                                .setFilename(item.title)
                                .setMinIntervalMillisCallbackProcess(500)
                                .setPassIfAlreadyCompleted(false)
                                .setAutoCallbackToUIThread(true)
                                .build()
                            task.enqueue(downloadListener)
                            downloadListener.bindViewHolder(task, this)
                            it.tag = DownloadStatus.RUNNING
                            loadCover( item)
                        }
                        // Once a download has completed, the action icon behaves like tapping the
                        // row.
                        tag === DownloadStatus.COMPLETED -> videoButtonClick(item)
                    }
                }

            }

            // Maps status to the tag and icon: COMPLETED shows play; IDLE is tagged PAUSED with a
            // download icon, so a tap starts it; RUNNING shows pause; PENDING and UNKNOWN are both
            // tagged PENDING with a clock icon, so a tap cancels.
            when (item.status) {

                StatusUtil.Status.COMPLETED -> {
                    containerView.findViewById<ImageView>(Id.ivAction).tag = DownloadStatus.COMPLETED
                    containerView.findViewById<ImageView>(Id.ivAction).setImageResource(R.drawable.ic_round_play_arrow_24px)
                }

                StatusUtil.Status.IDLE -> {
                    containerView.findViewById<ImageView>(Id.ivAction).tag = DownloadStatus.PAUSED
                    containerView.findViewById<ImageView>(Id.ivAction).setImageResource(R.drawable.ic_file_download_white_24dp)
                }
                StatusUtil.Status.RUNNING -> {
                    containerView.findViewById<ImageView>(Id.ivAction).tag = DownloadStatus.RUNNING
                    containerView.findViewById<ImageView>(Id.ivAction).setImageResource(R.drawable.ic_round_pause_24px)

                }
                StatusUtil.Status.PENDING -> {
                    containerView.findViewById<ImageView>(Id.ivAction).tag = DownloadStatus.PENDING
                    containerView.findViewById<ImageView>(Id.ivAction).setImageResource(R.drawable.ic_round_watch_later_24px)
                }
                StatusUtil.Status.UNKNOWN -> {
                    containerView.findViewById<ImageView>(Id.ivAction).tag = DownloadStatus.PENDING
                    containerView.findViewById<ImageView>(Id.ivAction).setImageResource(R.drawable.ic_round_watch_later_24px)

                }
            }

            // The cover is reloaded on every bind, since a recycled row may still show another
            // item's image.
            loadCover( item)
        }

    }

}
