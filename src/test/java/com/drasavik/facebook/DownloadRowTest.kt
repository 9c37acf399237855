/*
 * Drives one row of the Download tab's list through Robolectric and checks what each of its
 * buttons leads to. The row is either a download started from a copied link or a video file
 * already in the app folder, and it always sits at adapter position 0. The tests check started
 * activities, toasts, popup menus, dialogs, files on disk and database rows. downloadsTab builds
 * the screen, row fetches the first holder's view after idling, and actionTag reads the status
 * carried as the action icon's tag. Background work such as downloads and Room is awaited with
 * waitFor, which keeps idling the main looper until its condition holds.
 */
package com.drasavik.facebook

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.drasavik.facebook.c.AppDirectory
import com.drasavik.facebook.db.VideoDatabase
import com.drasavik.facebook.ui.downloads.DownloadListAdapter
import com.drasavik.facebook.ui.downloads.DownloadStatus
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.facebook.ui.videocontroller.VideoControllerActivity
import fb.videodownloader.downloadvideos.facebook.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadRowTest : AppTest() {

    /** The home screen on its Download tab, with [download] started from a copied link when given. */
    private fun downloadsTab(download: VideoServer? = null): ActivityController<HomeActivity> {
        val controller = launchHome()
        // Index 1 is the Download tab, as the tab titles checked in HomeActivityTest show.
        controller.get().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        if (download != null) {
            // The copied link only gets the download sheet opened for an id; the URL actually
            // fetched is the server's, set on the sheet below.
            copyLink(controller, "https://m.facebook.com/watch/?v=31")
            // Pausing and resuming sends the activity through its resume, where the clipboard is
            // read; idleMain then lets the sheet show.
            controller.pause().resume()
            idleMain()
            downloadSheet(controller)!!.apply { sdVideoDownloadUrl = download.url() }
                .requireView().findViewById<View>(R.id.btnSD).performClick()
        }
        idleMain(100)
        return controller
    }

    private fun row(controller: ActivityController<HomeActivity>): View {
        idleMain(100)
        // findViewHolderForAdapterPosition gives null until a holder for position 0 is laid out,
        // and the !! then throws, so callers first wait for the list to hold a row.
        return controller.get().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
    }

    /**
     * The tag holds a DownloadStatus, so tests compare it with RUNNING, PAUSED or COMPLETED
     * instead of inspecting the drawable.
     */
    private fun actionTag(controller: ActivityController<HomeActivity>) = row(controller).findViewById<ImageView>(R.id.ivAction).tag

    @Test
    fun actionButtonPausesKeepingTheOffsetResumesAndPlaysAndDeleteRemovesFileRowAndDatabaseRow() = VideoServer().use { server ->
        server.hold = true
        val controller = downloadsTab(server)
        waitFor { actionTag(controller) == DownloadStatus.RUNNING }
        // The item is captured now because its filePath is still needed after the row is deleted.
        val item = (controller.get().findViewById<RecyclerView>(R.id.recyclerView).adapter as DownloadListAdapter).items[0]

        row(controller).findViewById<View>(R.id.ivAction).performClick()
        // The paused text has more after the dash, so only the prefix is matched.
        waitFor { row(controller).findViewById<TextView>(R.id.tvStatus).text.startsWith("Paused - ") }
        assertEquals(DownloadStatus.PAUSED, actionTag(controller))
        val viewModel = controller.get().getViewModel<HomeViewModel>()
        // Reloading the files refreshes totalOffset and totalLength, which must show a partial
        // download: bytes kept (offset above zero) against the server's full size.
        viewModel.loadVideoFiles()
        waitFor { viewModel.getVideoFiles().value!![0].totalOffset > 0 }
        assertEquals(server.size.toLong(), viewModel.getVideoFiles().value!![0].totalLength)

        row(controller).findViewById<View>(R.id.ivAction).performClick()
        waitFor { actionTag(controller) == DownloadStatus.RUNNING }
        // release() lets every held response finish, so the task can reach COMPLETED and the file
        // must hold all 64 KB.
        server.release()
        waitFor { actionTag(controller) == DownloadStatus.COMPLETED }
        assertEquals(server.size.toLong(), File(item.filePath).length())

        row(controller).findViewById<View>(R.id.ivAction).performClick()
        assertEquals("file://" + item.filePath, shadowOf(controller.get()).nextStartedActivity.getStringExtra("VIDEO_PATH"))

        val dao = VideoDatabase.getDatabase(controller.get()).videoDao()
        // The database row is written off the main thread, so the test waits for it before
        // deleting; without this wait the final null check could pass with the delete doing
        // nothing. Room refuses main-thread queries, hence onBackground.
        waitFor { onBackground { dao.findByFilePath(item.filePath) } != null }
        // Delete must clear the adapter row, the file and the database row, each checked below.
        row(controller).findViewById<View>(R.id.btnDelete).performClick()
        waitFor { controller.get().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 0 }
        assertFalse(File(item.filePath).exists())
        waitFor { onBackground { dao.findByFilePath(item.filePath) } == null }
    }

    @Test
    fun rowSharesRepostsExportsAndShowsDetails() {
        // A 2048-byte file already in the app folder becomes the only row with no download at all;
        // 2048 / 1024 is why the details dialog shows 2.0 KB.
        val video = File(AppDirectory.getAppFolder(), "clip.mp4").apply { writeBytes(ByteArray(2048)) }
        val controller = downloadsTab()
        val activity = controller.get()
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 1 }
        val packages = shadowOf(activity.packageManager)
        val sharer = ComponentName("org.example.share", "org.example.share.ShareActivity")
        packages.addActivityIfNotPresent(sharer)
        packages.addIntentFilterForActivity(sharer, IntentFilter(Intent.ACTION_SEND).apply { addDataType("video/*"); addCategory(Intent.CATEGORY_DEFAULT) })

        row(controller).findViewById<View>(R.id.btnShare).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is a content URI under the app's provider authority, with the file's
        // name at the end of its path.
        assertEquals("fb.videodownloader.downloadvideos.facebook.provider", stream.authority)
        assertTrue(stream.path!!.endsWith("/clip.mp4"))

        row(controller).findViewById<View>(R.id.btnRepost).performClick()
        // Repost targets one specific package: while it is absent the click only shows a toast,
        // and once a matching activity is registered the same click starts that component.
        assertEquals("Facebook hasn't been installed", ShadowToast.getTextOfLatestToast())
        val composer = ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler")
        packages.addActivityIfNotPresent(composer)
        packages.addIntentFilterForActivity(composer, IntentFilter(Intent.ACTION_SEND).apply { addDataType("video/*"); addCategory(Intent.CATEGORY_DEFAULT) })
        row(controller).findViewById<View>(R.id.btnRepost).performClick()
        assertEquals(composer, shadowOf(activity).nextStartedActivity.component)

        row(controller).findViewById<View>(R.id.btnMore).performClick()
        // The More button opens a popup menu whose items the test triggers directly by id.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_export_to_gallery, 0)
        // The shadow media scanner records each path handed to it, which is how export to gallery
        // is seen.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.path))
        row(controller).findViewById<View>(R.id.btnMore).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_details, 0)
        val details = ShadowDialog.getLatestDialog()
        assertEquals("clip.mp4", details.findViewById<TextView>(R.id.tvFileName).text.toString())
        assertEquals(video.absolutePath, details.findViewById<TextView>(R.id.tvPath).text.toString())
        assertEquals("2.0 KB", details.findViewById<TextView>(R.id.tvSize).text.toString())
    }

    @Test
    fun tappedRowPlaysInTheVideoPlayer() {
        val video = File(AppDirectory.getAppFolder(), "play.mp4").apply { writeText("x") }
        val controller = downloadsTab()
        waitFor { controller.get().findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 1 }
        row(controller).performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(VideoControllerActivity::class.java.name, intent.component!!.className)
        // Robolectric records the started intent without launching it, so the player is built by
        // hand from that same intent.
        val player = Robolectric.buildActivity(VideoControllerActivity::class.java, intent).setup().get()
        val videoView = shadowOf(player.findViewById<VideoView>(R.id.videoView))
        assertEquals("file://" + video.path, videoView.videoURIString)
        // Playback starts during setup without any tap; a one-byte file is enough because only the
        // URI and play state are checked.
        assertTrue(player.findViewById<VideoView>(R.id.videoView).isPlaying)
    }
}
