/*
 * Keeps the app's video list as LiveData, starts downloads into the app folder and rebuilds or
 * trims the list from disk and the video database. startDownload enqueues a download task with the
 * shared DownloadStatusListener, puts a PENDING item at the head of videoFiles and saves that item
 * in the database on a background coroutine. loadVideoFiles lists the .mp4 files on an IO thread,
 * matches each file to its database row by absolute path and refreshes its download status.
 * deleteVideo drops the item from the list, the disk, the media index and the database. onCleared
 * stops the Rx work, the listener's view holders, HTTP calls and coroutines.
 */
package com.drasavik.facebook.ui.home

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.firebase.analytics.FirebaseAnalytics
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.drasavik.facebook.InterstitialAds
import com.drasavik.facebook.c.AppDirectory
import com.drasavik.facebook.db.VideoDatabase
import com.drasavik.facebook.db.VideoItem
import com.drasavik.facebook.ui.base.BaseActivity
import com.drasavik.facebook.ui.rating.RateDialog
import com.drasavik.facebook.ui.util.showToast
import fb.videodownloader.downloadvideos.facebook.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import timber.log.Timber

class HomeViewModel(application: Application, private val downloadListener: DownloadStatusListener) :
    AndroidViewModel(application) {

    /**
     * Newest first: startDownload prepends to it and loadVideoFiles sorts by last-modified time,
     * descending.
     */
    private val videoFiles = MutableLiveData<List<VideoItem>>()
    private val downloading = MutableLiveData<Boolean>()
    private val disposables = CompositeDisposable()
    /**
     * Starts as "" in init, so isNewLink treats any first text as new.
     */
    private val copiedLink = MutableLiveData<String>()

    private val job = Job()
    /**
     * Because every coroutine here is a child of job, cancelling job in onCleared cancels pending
     * database inserts and deletes.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)
    /**
     * Redirects are followed, including ones that switch between HTTP and HTTPS; onCleared cancels
     * its queued and running calls.
     */
    private val httpClient: OkHttpClient = OkHttpClient().newBuilder()
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    private var preferences: SharedPreferences =
        application.getSharedPreferences(BaseActivity.PREF_NAME, Context.MODE_PRIVATE)

    init {
        copiedLink.value = ""
    }

    fun getDownloadListener(): DownloadStatusListener = downloadListener

    fun getVideoFiles(): MutableLiveData<List<VideoItem>> {
        return videoFiles
    }

    fun getDownloading(): MutableLiveData<Boolean> {
        return downloading
    }

    fun getCopiedLink(): MutableLiveData<String> {
        return copiedLink
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
        downloadListener.clearViewHolders()
        httpClient.dispatcher().cancelAll()
        job.cancel()
    }

    /**
     * Null or empty stored link gives true; otherwise an exact match, e.g. stored "abc" and text
     * "abc" gives false.
     */
    fun isNewLink(text: String): Boolean {
        if (copiedLink.value == null || copiedLink.value!!.isEmpty()) return true

        val isNewLink = !copiedLink.value!!.contentEquals(text)
        Timber.d("isNewCopiedLink: $isNewLink --> current: ${copiedLink.value}")
        return isNewLink
    }

    fun startDownload(context: Context, videoUrl: String, vidId: String, imageUrl: String, isHd: Boolean) {
        FirebaseAnalytics.getInstance(getApplication())
            .logEvent("start_downloading_video", null)

        // Bumps the stored download counter on each call, e.g. 4 becomes 5.
        val downloadsCount = preferences.getLong("downloads_count", 0)
        preferences.edit {
            putLong("downloads_count", downloadsCount + 1)
        }
        // Show InterstitialAds
        if (!RateDialog.shouldShow(context)) {
            InterstitialAds.getInstance().show(false, null)
        }

        // Nothing in this class sets this back to false.
        downloading.value = true
        Timber.d("Start downloading... -> sdVideoDownloadUrl: $videoUrl -- vidId: $vidId")
        // Example: isHd true, time 1000, vidId "42" gives "HD_1000_42.mp4"; the timestamp keeps
        // repeat downloads of one video apart.
        val fileName = if (isHd) "HD_${System.currentTimeMillis()}_$vidId.mp4"
        else "${System.currentTimeMillis()}_$vidId.mp4"
        try {
            val downloadTask = DownloadTask.Builder(videoUrl, AppDirectory.getAppFolder())
                .setFilename(fileName)
                .setMinIntervalMillisCallbackProcess(500) // the minimal interval millisecond for callback progress.
                .setPassIfAlreadyCompleted(false) // re-download even if already completed
                .setAutoCallbackToUIThread(true)
                .build()

            // Progress callbacks go to the shared listener on the UI thread, at most every 500 ms.
            downloadTask.enqueue(downloadListener)
            Timber.d("DownloadTask: ${downloadTask.id}")

            // The new item goes first, then the existing items, keeping the newest-first order.
            val newList = mutableListOf<VideoItem>()
            val newVideoFile = VideoItem(
                taskId = downloadTask.id,
                createdAt = System.currentTimeMillis(),
                title = fileName,
                filePath = "${AppDirectory.getAppFolder()}/$fileName",
                videoUrl = videoUrl,
                imageUrl = imageUrl,
                status = StatusUtil.Status.PENDING
            )
            newList.add(newVideoFile)
            newList.addAll(videoFiles.value.orEmpty())
            videoFiles.value = newList

            // The item is already in videoFiles before this insert finishes, so its id stays unset
            // until then.
            scope.launch {
                val id = VideoDatabase.getDatabase(context)
                    .videoDao().insert(newVideoFile)
                // The row's generated id, which deleteVideo's delete matches on.
                newVideoFile.id = id
                Timber.d("Add new videoItem to database with id: $id")
            }

        } catch (e: Exception) {
            // A failure while building or enqueueing the task lands here, and then videoFiles is
            // left unchanged.
            context.showToast(R.string.something_went_wrong)
            e.printStackTrace()
        }
    }

    fun loadVideoFiles() {
        // Kept in disposables so that onCleared stops a pending result from reaching videoFiles.
        disposables.add(
            Single.create<List<VideoItem>> { emitter ->
                val fileList = AppDirectory.getAppFolder().listFiles(Mp4FileFilter) ?: arrayOf()
                if (fileList.size > 1) {
                    fileList.sortByDescending { getFileTimestamp(it) }
                }

                val videoItems = fileList.map { file ->
                    val videoDao = VideoDatabase.getDatabase(getApplication()).videoDao()
                    // A file with a database row gets its current download status and byte counts;
                    // a file without one gets a bare item with an empty videoUrl and the file path
                    // as imageUrl.
                    videoDao.findByFilePath(file.absolutePath)?.let { videoItem ->
                        val status =
                            StatusUtil.getStatus(videoItem.videoUrl,
                                AppDirectory.getAppFolder().absolutePath, videoItem.title)
                        val breakpoint =
                            StatusUtil.getCurrentInfo(videoItem.videoUrl,
                                AppDirectory.getAppFolder().absolutePath, videoItem.title)
                        val totalLength = breakpoint?.totalLength
                        Timber.d("Status: ${status.name} - ${breakpoint?.totalOffset}/$totalLength")
                        videoItem.status = status
                        // With no breakpoint info, the stored lengths stay as they were.
                        breakpoint?.let {
                            videoItem.totalLength = it.totalLength
                            videoItem.totalOffset = it.totalOffset
                        }
                        videoItem
                    } ?: VideoItem(
                        title = file.name,
                        filePath = file.absolutePath,
                        videoUrl = "",
                        imageUrl = file.absolutePath
                    )
                }
                emitter.onSuccess(videoItems.toList())
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { items: List<VideoItem> ->
                    videoFiles.value = items
                }
        )
    }

    fun deleteVideo(videoItem: VideoItem) {
        // Runs on the Default dispatcher, which is why the list is updated with postValue, not by
        // setting value.
        scope.launch {
            val originalFile = File(videoItem.filePath)
            val currentList = videoFiles.value.orEmpty().toMutableList()
            // Removing through the iterator drops every entry with the same path without a
            // ConcurrentModificationException.
            with(currentList.iterator()) {
                forEach {
                    if (it.filePath == videoItem.filePath) {
                        remove()
                    }
                }
            }
            videoFiles.postValue(currentList)
            // The media scan runs only when the file existed and was deleted, so the system media
            // index drops it.
            if (originalFile.exists() && originalFile.delete()) {
                MediaScannerConnection.scanFile(
                    getApplication(), arrayOf(videoItem.filePath),
                    arrayOf("video/*"),
                    object : MediaScannerConnection.MediaScannerConnectionClient {
                        override fun onMediaScannerConnected() {
                            Timber.d("onMediaScannerConnected")
                        }

                        override fun onScanCompleted(path: String?, uri: Uri?) {
                            Timber.d("onScanCompleted")
                        }
                    })
            }
            // The row is removed even when the file was missing or could not be deleted.
            val videoDao = VideoDatabase.getDatabase(getApplication()).videoDao()
            videoDao.delete(videoItem)
        }
    }

    private fun getFileTimestamp(file: File): Long {
        // Gives 0 for a missing file, which sorts it last.
        return file.lastModified()
    }
}
