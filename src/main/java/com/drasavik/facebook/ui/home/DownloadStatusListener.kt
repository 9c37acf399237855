/*
 * Keeps the rows of the download list in step with download tasks and reports how each download
 * ended to Firebase Analytics. Rows are linked to tasks through bindViewHolder, which stores each
 * view holder under its task id. Each callback looks up the holder for its task and changes the
 * action icon, the status text, the button visibility and the tag on the action icon. When no
 * holder is bound for a task, its views are left alone, but taskEnd still logs the analytics
 * event. clearViewHolders drops every link until rows are bound again.
 */
package com.drasavik.facebook.ui.home

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.Util
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import fb.videodownloader.downloadvideos.facebook.R.id as Id
import com.drasavik.facebook.ui.downloads.DownloadListAdapter
import com.drasavik.facebook.ui.downloads.DownloadStatus
import com.drasavik.facebook.ui.util.formatFloat
import fb.videodownloader.downloadvideos.facebook.R
import timber.log.Timber

class DownloadStatusListener(private val context: Context) : DownloadListener4WithSpeed() {

    /**
     * Task id to row. bindViewHolder removes a holder's older entry before adding it again, so a
     * holder is stored under one task id at most.
     */
    private val viewHolders = LinkedHashMap<Int, DownloadListAdapter.VideoViewHolder>()

    override fun taskStart(task: DownloadTask) {
        // Callbacks for tasks with no bound row find null here and change nothing.
        viewHolders[task.id]?.apply {
            findCachedViewById<ImageView>(Id.ivAction)?.setImageResource(R.drawable.ic_round_watch_later_24px)
            findCachedViewById<ImageButton>(Id.btnMore)?.visibility = View.GONE
            findCachedViewById<Button>(Id.btnRepost)?.visibility = View.GONE
            // The tag stores the row state on the action icon itself, next to the icon image.
            findCachedViewById<ImageView>(Id.ivAction)?.tag = DownloadStatus.PENDING
        }
    }

    /**
     * Only logs the total size and block count; no view changes here.
     */
    override fun infoReady(
        task: DownloadTask,
        info: BreakpointInfo,
        fromBreakpoint: Boolean,
        model: Listener4SpeedAssistExtend.Listener4SpeedModel
    ) {
        Timber.d("readableTotalLength: ${Util.humanReadableBytes(info.totalLength, true)}")
        Timber.d("Block count: ${info.blockCount}")
    }

    override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {
        Timber.d("Block $blockIndex -> ${blockSpeed.speed()}")
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, e: Exception?, taskSpeed: SpeedCalculator) {
        Timber.d("taskEnd taskId: ${task.id} - case: ${cause.name} - realCause: ${e?.message}")
        val holder = viewHolders[task.id]
        // Turns the end cause into an analytics event name. A cause outside the listed ones gives
        // an empty name, which the check below skips.
        val event = when (cause) {
            EndCause.COMPLETED -> "download_successful"
            EndCause.ERROR -> "download_failed"
            EndCause.FILE_BUSY -> "download_failed_file_busy"
            EndCause.PRE_ALLOCATE_FAILED -> "download_failed_pre_allocate"
            EndCause.SAME_TASK_BUSY -> "download_failed_same_task_busy"
            EndCause.CANCELED -> "download_canceled"
            else -> ""
        }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        if (event != "") {
            // The exception is attached under "cause" only for ERROR, and only when one was passed
            // in.
            if ((cause == EndCause.ERROR) && e != null) {
                firebaseAnalytics.logEvent(event, bundleOf("cause" to e))
            } else {
                firebaseAnalytics.logEvent(event, null)
            }
        }
        // The !! lookups assume the bound row's layout has all these views; a missing one throws.
        holder?.apply {
            when (cause) {
                EndCause.COMPLETED -> {
                    findCachedViewById<TextView>(Id.tvStatus)!!.visibility = View.GONE
                    // The preview and gallery export run only when the task has a file path.
                    task.file?.absolutePath?.let {
                        loadImage(it)
                        exportToGallery(it, false)
                    }
                    findCachedViewById<Button>(Id.btnRepost)!!.visibility = View.VISIBLE
                    findCachedViewById<ImageView>(Id.ivAction)!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                    findCachedViewById<ImageView>(Id.ivAction)!!.tag = DownloadStatus.COMPLETED
                    onStatusChanged(StatusUtil.Status.COMPLETED)
                }
                EndCause.PRE_ALLOCATE_FAILED -> {
                    findCachedViewById<TextView>(Id.tvStatus)!!.text = "Not Enough Free Disk Space"
                    findCachedViewById<ImageView>(Id.ivAction)!!.setImageResource(R.drawable.ic_round_error_24px)
                    findCachedViewById<ImageView>(Id.ivAction)!!.tag = DownloadStatus.ERROR
                    onStatusChanged(StatusUtil.Status.IDLE)
                }
                EndCause.CANCELED -> {
                    findCachedViewById<ImageView>(Id.ivAction)!!.setImageResource(R.drawable.ic_file_download_white_24dp)
                    findCachedViewById<ImageView>(Id.ivAction)!!.tag = DownloadStatus.PAUSED
                    StatusUtil.getCurrentInfo(task)?.apply {
                        // For example, 25 MB written of 100 MB gives 0.25 * 100 = 25.0, which is
                        // passed to formatFloat with 2.
                        val progress = ((totalOffset.toFloat() / totalLength) * 100)
                        findCachedViewById<TextView>(Id.tvStatus)!!.text =
                            "Paused - ${formatFloat(progress, 2)}%"
                    } ?: run {
                        findCachedViewById<TextView>(Id.tvStatus)!!.text = "Paused"
                    }
                    onStatusChanged(StatusUtil.Status.IDLE)
                }
                else -> {
                    findCachedViewById<TextView>(Id.tvStatus)!!.text = "Error: ${e?.message}"
                    findCachedViewById<ImageView>(Id.ivAction)!!.setImageResource(R.drawable.ic_round_refresh_24px)
                    findCachedViewById<ImageView>(Id.ivAction)!!.tag = DownloadStatus.ERROR
                }
            }
        }
        // Shown again for every end cause, which undoes the hiding done in taskStart.
        holder?.findCachedViewById<ImageButton>(Id.btnMore)?.visibility = View.VISIBLE
    }

    /**
     * Builds text such as "current/total(speed)" from humanReadableBytes, with the SI flag set to
     * true.
     */
    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
        Timber.d("progress taskId: ${task.id} - ${taskSpeed.speed()}")
        val holder = viewHolders[task.id]
        holder?.findCachedViewById<ImageView>(Id.ivAction)?.setImageResource(R.drawable.ic_file_download_white_24dp)
        // The !! assumes the task's breakpoint info exists by the time progress is reported.
        val totalLength = task.info!!.totalLength
        val readableTotalLength = Util.humanReadableBytes(totalLength, true)
        var result = "${Util.humanReadableBytes(currentOffset, true)}/$readableTotalLength"
        result += "(${taskSpeed.speed()})"
        // The branch follows the status that StatusUtil reports now, not which callback fired.
        when (StatusUtil.getStatus(task)) {
            StatusUtil.Status.IDLE -> {
                holder?.findCachedViewById<Button>(Id.btnRepost)?.visibility = View.GONE
                holder?.findCachedViewById<ImageView>(Id.ivAction)?.setImageResource(R.drawable.ic_file_download_white_24dp)
                holder?.findCachedViewById<ImageView>(Id.ivAction)?.tag = DownloadStatus.PENDING
            }
            StatusUtil.Status.PENDING -> {
                holder?.findCachedViewById<TextView>(Id.tvStatus)?.text = "Pending..."
                holder?.findCachedViewById<TextView>(Id.tvStatus)?.visibility = View.VISIBLE
                holder?.findCachedViewById<Button>(Id.btnRepost)?.visibility = View.GONE
                holder?.findCachedViewById<ImageView>(Id.ivAction)?.setImageResource(R.drawable.ic_round_watch_later_24px)
                holder?.findCachedViewById<ImageView>(Id.ivAction)?.tag = DownloadStatus.PENDING
            }
            StatusUtil.Status.RUNNING -> {
                holder?.findCachedViewById<ImageView>(Id.ivAction)?.setImageResource(R.drawable.ic_round_pause_circle_filled_24px)
                holder?.findCachedViewById<TextView>(Id.tvStatus)?.text = result
                holder?.findCachedViewById<TextView>(Id.tvStatus)?.visibility = View.VISIBLE
                holder?.findCachedViewById<Button>(Id.btnRepost)?.visibility = View.GONE
                holder?.findCachedViewById<ImageView>(Id.ivAction)?.tag = DownloadStatus.RUNNING
                // A fraction from 0 to 1. The preview is reloaded only when it equals 0.1f
                // exactly.
                val progress = (currentOffset.toFloat() / totalLength)
                if (progress == 0.1f) {
                    holder?.loadImage(task.file?.absolutePath)
                }
            }
            else -> {
                holder?.findCachedViewById<ImageView>(Id.ivAction)?.setImageResource(R.drawable.ic_file_download_white_24dp)
                holder?.findCachedViewById<TextView>(Id.tvStatus)?.visibility = View.GONE
                holder?.findCachedViewById<Button>(Id.btnRepost)?.visibility = View.VISIBLE
                holder?.findCachedViewById<ImageView>(Id.ivAction)?.tag = DownloadStatus.RUNNING
            }
        }
    }

    /**
     * For example, a holder bound to task 3 and then to task 7 ends up with only the entry 7 to
     * holder. A holder bound again to the same task id replaces the old one.
     */
    fun bindViewHolder(task: DownloadTask, viewHolder: DownloadListAdapter.VideoViewHolder) {
        // A view holder follows only one task at a time, so drop its previous binding first
        if (viewHolders.containsValue(viewHolder)) {
            // Removal goes through the iterator, because removing from the map while looping over
            // it any other way would throw ConcurrentModificationException. The loop stops at the
            // first match, since there is at most one.
            val iterator = viewHolders.iterator()
            while (iterator.hasNext()) {
                if (viewHolder == iterator.next().value) {
                    iterator.remove()
                    break
                }
            }
        }
        viewHolders[task.id] = viewHolder
    }

    /**
     * After this, callbacks update no rows until bindViewHolder is called again; analytics are
     * still logged.
     */
    fun clearViewHolders() {
        viewHolders.clear()
    }

    /**
     * Empty overrides complete the abstract listener; connection and block events change nothing
     * here.
     */
    override fun connectEnd(
        task: DownloadTask,
        blockIndex: Int,
        responseCode: Int,
        responseHeaderFields: MutableMap<String, MutableList<String>>
    ) {

    }

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {

    }

    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {

    }
}
