/*
 * Lists downloaded videos from the activity-shared HomeViewModel. After a one-second delay it
 * builds the adapter with the view model's download listener, a delete callback and an open
 * callback, attaches it, observes the video list, and then asks the view model to load. Each
 * emission drops the listener's held view holders, replaces the adapter items and switches between
 * the list and the empty group.
 */
package com.drasavik.facebook.ui.downloads

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drasavik.facebook.R.id as Id
import com.drasavik.facebook.db.VideoItem
import com.drasavik.facebook.ui.base.BaseFragment
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.facebook.ui.videocontroller.VideoControllerActivity
import fb.videodownloader.downloadvideos.facebook.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class DownloadsFragment : BaseFragment() {
    /**
     * Assigned only inside the delayed coroutine, so touching it before that second passes throws.
     */
    private lateinit var adapter: DownloadListAdapter
    /**
     * Scoped to the activity, so the same instance is shared with other fragments of that
     * activity.
     */
    private val viewModel: HomeViewModel by sharedViewModel()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_downloads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(Id.recyclerView).layoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false
        )
        requireView().findViewById<RecyclerView>(Id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(Id.recyclerView).isNestedScrollingEnabled = false
        // Without change animations a changed row keeps its holder, so the status text that
        // DownloadStatusListener wrote there stays on screen.
        requireView().findViewById<RecyclerView>(Id.recyclerView).itemAnimator = null

        scope.launch {
            delay(1000)
            adapter = DownloadListAdapter(
                listOf(),
                activity!!,
                viewModel.getDownloadListener(),
                { video -> viewModel.deleteVideo(video) }, { openVideo(it) })
            requireView().findViewById<RecyclerView>(Id.recyclerView).adapter = adapter
            // Bound to the fragment's own lifecycle rather than the view's.
            viewModel.getVideoFiles().observe(this@DownloadsFragment) {
                // Holders registered for the previous list are dropped before the rows are
                // rebound.
                viewModel.getDownloadListener().clearViewHolders()
                adapter.items = it
                adapter.notifyDataSetChanged()
                if (adapter.items.isNotEmpty()) {
                    requireView().findViewById<Group>(Id.empty_view).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(Id.recyclerView).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<Group>(Id.empty_view).visibility = View.VISIBLE
                    // INVISIBLE rather than GONE keeps the list's layout space while the empty
                    // group shows.
                    requireView().findViewById<RecyclerView>(Id.recyclerView).visibility = View.INVISIBLE
                }
            }
            // Loading is requested only after the observer is in place.
            viewModel.loadVideoFiles()
        }
    }

    private fun openVideo(videoItem: VideoItem) {
        val intent = Intent(activity, VideoControllerActivity::class.java)
        intent.putExtra("VIDEO_PATH", "file://"+videoItem.filePath)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every observer this fragment registered on the video list.
        viewModel.getVideoFiles().removeObservers(this)
    }
}
