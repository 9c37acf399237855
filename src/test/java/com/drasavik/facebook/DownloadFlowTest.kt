/*
 * Robolectric tests of the path from a copied video link to a saved file. They cover the download
 * sheet reading the watch page and sizing both streams, the SD button starting a download into the
 * app folder with a database row and a tab badge, and the downloads list built from that folder. A
 * local VideoServer serves the bytes; HTTP, Room and file work finish off the main thread, so the
 * tests poll with waitFor instead of asserting right away.
 */
package com.drasavik.facebook

import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.drasavik.facebook.c.AppDirectory
import com.drasavik.facebook.db.VideoDatabase
import com.drasavik.facebook.ui.CenteredImageSpan
import com.drasavik.facebook.ui.bottomsheet.DownloadOptionBottomSheet
import com.drasavik.facebook.ui.downloads.DownloadListAdapter
import com.drasavik.facebook.ui.downloads.DownloadStatus
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.ui.videocontroller.VideoControllerActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import fb.videodownloader.downloadvideos.facebook.R
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadFlowTest : AppTest() {

    /**
     * The /videos/<id>/ link form is one FacebookFragment turns into videoId, and the resume makes
     * the home screen read the clipboard.
     */
    private fun openSheet(controller: ActivityController<HomeActivity>, videoId: String): DownloadOptionBottomSheet {
        copyLink(controller, "https://www.facebook.com/user/videos/$videoId/")
        controller.pause().resume()
        idleMain()
        return downloadSheet(controller)!!
    }

    /**
     * Adapter items in display order, newest first.
     */
    private fun rows(activity: HomeActivity) =
        (activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as DownloadListAdapter).items

    /**
     * Idles 100 ms first so the RecyclerView has bound a holder at that position.
     */
    private fun rowView(activity: HomeActivity, position: Int = 0): View {
        idleMain(100)
        return activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun downloadSheetScrapesTheWatchPageSizesPreselectsHdPreviewsAndCloses() = VideoServer().use { server ->
        prefs().edit().putBoolean("last_download_times_is_HD", true).apply()
        // With the stored HD choice true, the sheet preselects HD once an HD stream is found.
        val controller = launchHome()
        val sheet = openSheet(controller, "777")
        val btnHD = sheet.requireView().findViewById<MaterialButton>(R.id.btnHD)
        // Until a page with hd_src is delivered, HD is reported missing and its button is
        // disabled.
        waitFor { btnHD.text == "HD not found" }
        assertFalse(btnHD.isEnabled)
        assertEquals("HD video not found", ShadowToast.getTextOfLatestToast())

        // The page carries both forms the sheet must read: a quoted "hd_src" with JSON-escaped
        // slashes, and an unquoted sd_src with plain slashes.
        val page = """<script>"hd_src":"${server.url("hd.mp4").replace("/", "\\/")}","x":1, sd_src:"${server.url("sd.mp4")}"</script>"""
        deliverWatchPage(sheet, page)
        waitFor { btnHD.text == "HD Download (64.0 KB)" }
        assertTrue(btnHD.isSelected && btnHD.isEnabled)
        // Scraped URLs come back unescaped, with each escaped slash turned back into a plain one.
        assertEquals(server.url("hd.mp4"), sheet.hdVideoDownloadUrl)
        assertEquals(server.url("sd.mp4"), sheet.sdVideoDownloadUrl)
        // Reads the sheet's private OkHttpClient by reflection and waits until every pooled
        // connection is idle, so the size requests have ended.
        val pool = (DownloadOptionBottomSheet::class.java.getDeclaredField("httpClient")
            .apply { isAccessible = true }.get(sheet) as OkHttpClient).connectionPool()
        waitFor { pool.connectionCount() == pool.idleConnectionCount() }

        // Tapping the cover opens the selected HD URL in VideoControllerActivity.
        sheet.requireView().findViewById<ImageView>(R.id.ivVideoCover).performClick()
        val preview = shadowOf(controller.get()).nextStartedActivity
        assertEquals(VideoControllerActivity::class.java.name, preview.component!!.className)
        assertEquals(server.url("hd.mp4"), preview.getStringExtra("VIDEO_PATH"))

        sheet.requireView().findViewById<View>(R.id.btnClose).performClick()
        idleMain()
        assertFalse(sheet.isAdded)
    }

    @Test
    fun sdButtonStartsADownloadIntoTheFolderWithItsRowBadgeOnAnUnshiftedLabelAndDatabaseRow() = VideoServer().use { server ->
        val controller = launchHome()
        val activity = controller.get()
        val sheet = openSheet(controller, "4242")
        // Points SD at the server so the download fetches real bytes.
        sheet.sdVideoDownloadUrl = server.url()
        sheet.requireView().findViewById<View>(R.id.btnSD).performClick()
        idleMain()

        val item = rows(activity).first()
        // The file name is a 13-digit millisecond timestamp, an underscore, the video id and .mp4,
        // e.g. 1234567890123_4242.mp4.
        assertTrue(item.title, Regex("\\d{13}_4242\\.mp4").matches(item.title))
        assertEquals(File(AppDirectory.getAppFolder(), item.title).path, item.filePath)
        assertEquals(1L, prefs().getLong("downloads_count", 0))
        // Two log entries: the interstitial at launch and one shown for the download.
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size)
        // SD was chosen, so the stored HD choice becomes false.
        assertFalse(prefs().getBoolean("last_download_times_is_HD", true))
        val tab = activity.findViewById<TabLayout>(R.id.tablayout).getTabAt(1)!!
        openSheet(controller, "4343").apply { sdVideoDownloadUrl = server.url() }.requireView().findViewById<View>(R.id.btnSD).performClick()
        idleMain()
        // Leading spaces make room for the badge span at index 0 without moving the label text.
        assertEquals("   Download", tab.text.toString())
        assertEquals(1, (tab.text as Spanned).getSpans(0, 1, CenteredImageSpan::class.java).size)
        val dao = VideoDatabase.getDatabase(activity).videoDao()
        // Queried off the main thread, because Room refuses main-thread queries by default.
        waitFor { onBackground { dao.findByFilePath(item.filePath) } != null }
        // The download is done once the file reaches the server's full size.
        waitFor { File(item.filePath).length() == server.size.toLong() }
    }

    @Test
    fun downloadsListShowsTheFolderLowerCaseMp4FilesNewestFirstWithAnEarlierStartsDownloadCompletedElseTheEmptyView() = VideoServer().use { server ->
        val first = launchHome()
        // With nothing downloaded yet, the list shows its empty view.
        waitFor { first.get().findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        openSheet(first, "7").apply { sdVideoDownloadUrl = server.url() }.requireView().findViewById<View>(R.id.btnSD).performClick()
        val downloaded = rows(first.get()).first()
        // The success event and the database row mark the first download as finished before that
        // activity is destroyed.
        waitFor { analyticsEvents().any { it.startsWith("logEvent: download_successful") } }
        waitFor { onBackground { VideoDatabase.getDatabase(first.get()).videoDao().findByFilePath(downloaded.filePath) } != null }
        first.pause().stop().destroy()
        clearProcessState()

        val folder = AppDirectory.getAppFolder()
        // Only lower-case .mp4 files are listed, so notes.txt and upper.MP4 are skipped; the
        // modified times set here order the other two.
        File(folder, "old.mp4").apply { writeText("a"); setLastModified(1_000_000) }
        File(folder, "new.mp4").apply { writeText("b"); setLastModified(2_000_000) }
        File(folder, "notes.txt").writeText("c")
        File(folder, "upper.MP4").writeText("d")
        val controller = launchHome()
        val activity = controller.get()
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 3 }
        // The app's own download is newest, then new.mp4 at 2 000 000 ms, then old.mp4 at 1 000
        // 000 ms.
        assertEquals(listOf(downloaded.title, "new.mp4", "old.mp4"), rows(activity).map { it.title })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        val action = rowView(activity).findViewById<ImageView>(R.id.ivAction)
        assertEquals(DownloadStatus.COMPLETED, action.tag)
        action.performClick()
        assertEquals("file://" + downloaded.filePath, shadowOf(activity).nextStartedActivity.getStringExtra("VIDEO_PATH"))
    }

    @Test
    fun runningRowShowsProgressThenCompletedWithRepostAndPlay() = VideoServer().use { server ->
        server.hold = true
        val controller = launchHome()
        val activity = controller.get()
        activity.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        openSheet(controller, "99").apply { sdVideoDownloadUrl = server.url() }
            .requireView().findViewById<View>(R.id.btnSD).performClick()
        val row = rowView(activity)
        // While the server holds the body back, the row stays RUNNING and shows bytes so far over
        // the total in kB.
        waitFor { row.findViewById<ImageView>(R.id.ivAction).tag == DownloadStatus.RUNNING }
        assertTrue(row.findViewById<TextView>(R.id.tvStatus).text.toString(), row.findViewById<TextView>(R.id.tvStatus).text.contains("/65.5 kB"))
        server.release()
        // After release the row turns COMPLETED, replaces the status text with a repost button and
        // logs download_successful.
        waitFor { row.findViewById<ImageView>(R.id.ivAction).tag == DownloadStatus.COMPLETED }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btnRepost).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvStatus).visibility)
        assertTrue(analyticsEvents().any { it.startsWith("logEvent: download_successful") })
    }
}
