/*
 * Covers rules that need no full screen flow: campaign expiry, size and duration formatting, the
 * regex and HTML-entity helpers, the view model's new-link check and HD file naming, and the
 * download sheet's choice of SD and HD URLs. It also checks how DownloadStatusListener turns each
 * OkDownload end cause into row text, an action tag and an analytics event. The sheet tests share
 * sheet(), which shows a DownloadOptionBottomSheet over a fresh home screen with the given quality
 * URLs, and button(), which looks up its buttons.
 */
package com.drasavik.facebook

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.drasavik.facebook.b.CampaignInfo
import com.drasavik.facebook.c.AppDirectory
import com.drasavik.facebook.c.StringUtils
import com.drasavik.facebook.c.formatDuration
import com.drasavik.facebook.c.formatFileSize
import com.drasavik.facebook.db.VideoItem
import com.drasavik.facebook.ui.bottomsheet.DownloadOptionBottomSheet
import com.drasavik.facebook.ui.downloads.DownloadListAdapter
import com.drasavik.facebook.ui.downloads.DownloadStatus
import com.drasavik.facebook.ui.home.DownloadStatusListener
import com.drasavik.facebook.ui.home.HomeViewModel
import com.google.android.material.button.MaterialButton
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.cause.EndCause
import fb.videodownloader.downloadvideos.facebook.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    @Test
    fun campaignIsExpiredWhenPastEmptyOrMalformed() {
        // day(n) formats today plus n days as dd-MM-yyyy. Yesterday counts as expired and two days
        // ahead does not; a blank or unparsable date is expired as well.
        val day = { offset: Long -> SimpleDateFormat("dd-MM-yyyy").format(Date(System.currentTimeMillis() + offset * 86_400_000)) }
        assertTrue(CampaignInfo(expirationDate = day(-1)).isExpired())
        assertFalse(CampaignInfo(expirationDate = day(2)).isExpired())
        assertTrue(CampaignInfo(expirationDate = "").isExpired())
        assertTrue(CampaignInfo(expirationDate = "soon").isExpired())
    }

    @Test
    fun sizesAndDurationsAreFormattedAtTheirUnitEdges() {
        // 1023 stays in bytes, 1024 becomes 1.0 KB, and 1024 * 1536 = 1,572,864 bytes is 1.5 MB;
        // the expected text goes through String.format so the locale's decimal separator matches.
        assertEquals("1023 B", formatFileSize(1023))
        assertEquals(String.format("%.1f KB", 1.0), formatFileSize(1024))
        assertEquals(String.format("%.1f MB", 1.5), formatFileSize(1024 * 1536))
        // Durations are seconds: under 3600 gives mm:ss, from 3600 on hh:mm:ss. 90061 s is one day
        // plus 1 h 1 min 1 s and shows as 01:01:01, so whole days do not appear.
        assertEquals("00:59", formatDuration(59))
        assertEquals("01:00", formatDuration(60))
        assertEquals("01:00:00", formatDuration(3600))
        assertEquals("01:01:01", formatDuration(90061))
    }

    @Test
    fun stringUtilsFindTheGroupAndUnescapeTheListedEntities() {
        // Group 1 is the default and index 0 gives the whole match; no match and null input both
        // give an empty string.
        assertEquals("42", StringUtils.findRegexGroup("watch/?v=42&x", "v=(\\d+)"))
        assertEquals("v=42", StringUtils.findRegexGroup("watch/?v=42", "v=(\\d+)", 0))
        assertEquals("", StringUtils.findRegexGroup("watch", "v=(\\d+)"))
        assertEquals("", StringUtils.findRegexGroup(null, "v=(\\d+)"))
        // Only the listed entities are unescaped: numeric braces, both numeric apostrophe forms,
        // and the named amp, lt, gt, quot and apos.
        assertEquals("{a}&<b>\"c\"'d''", StringUtils.unescapeHtml("&#123;a&#125;&amp;&lt;b&gt;&quot;c&quot;&apos;d&#039;&#39;"))
        assertEquals("", StringUtils.unescapeHtml(null))
    }

    @Test
    fun viewModelTellsNewLinksAndNamesHdDownloads() {
        val app = RuntimeEnvironment.getApplication()
        val viewModel = HomeViewModel(app, DownloadStatusListener(app))
        // isNewLink compares against the copied-link value case-sensitively: the same URL is not
        // new, while the same URL with a capital A is.
        assertTrue(viewModel.isNewLink("https://facebook.com/a"))
        viewModel.getCopiedLink().value = "https://facebook.com/a"
        assertFalse(viewModel.isNewLink("https://facebook.com/a"))
        assertTrue(viewModel.isNewLink("https://facebook.com/A"))
        // Only the title that startDownload records is checked; the HD flag gives HD_, thirteen
        // digits, then the id 77 and .mp4.
        viewModel.startDownload(app, "http://127.0.0.1:9/v.mp4", "77", "", true)
        assertTrue(Regex("HD_\\d{13}_77\\.mp4").matches(viewModel.getVideoFiles().value!![0].title))
    }

    private fun sheet(qualities: Map<String, String>, sdUrl: String = ""): DownloadOptionBottomSheet {
        val activity = launchHome().get()
        return DownloadOptionBottomSheet().apply {
            qualityUrls = qualities
            sdVideoDownloadUrl = sdUrl
            // show() commits the fragment asynchronously; idling runs the commit so that
            // requireView works in the caller.
            show(activity.supportFragmentManager, "sheet")
            idleMain()
        }
    }

    private fun DownloadOptionBottomSheet.button(id: Int) = requireView().findViewById<MaterialButton>(id)

    @Test
    fun sheetPicksSdByKeyAndDisablesHdWithoutAnHdKey() = VideoServer().use { server ->
        val sheet = sheet(mapOf("720p" to "", "240p" to server.url()), server.url())
        assertEquals("240p", sheet.requireView().findViewById<TextView>(R.id.tvQuality).text)
        assertTrue(sheet.button(R.id.btnSD).isSelected)
        assertFalse(sheet.button(R.id.btnHD).isEnabled)
        assertEquals("HD not found", sheet.button(R.id.btnHD).text)
        // The SD label's size comes from a request to the server, so it is awaited; the default
        // 65,536 bytes shows as 64.0 KB.
        waitFor { sheet.button(R.id.btnSD).text == "SD Download (64.0 KB)" }
    }

    @Test
    fun watchPageGivesUnquotedHdSourceOrNoneLeavingSd() {
        val sheet = sheet(mapOf("360p" to "sd", "1080p" to "hd"), "http://127.0.0.1:9/sd.mp4")
        // hd_src is percent-decoded (%3D to =, %26 to &) and becomes the HD URL, while sd_src:null
        // leaves the SD URL from the map as it was.
        deliverWatchPage(sheet, """{hd_src:"https://video.example.com/v/hd.mp4?a%3D1%26b%3D2",sd_src:null}""")
        assertEquals("https://video.example.com/v/hd.mp4?a=1&b=2", sheet.hdVideoDownloadUrl)
        assertEquals("http://127.0.0.1:9/sd.mp4", sheet.sdVideoDownloadUrl)
        assertTrue(sheet.button(R.id.btnHD).isEnabled)
        // A page with no sources empties the HD URL and disables HD again, with SD still selected.
        deliverWatchPage(sheet, "<html>no sources</html>")
        assertEquals("", sheet.hdVideoDownloadUrl)
        assertFalse(sheet.button(R.id.btnHD).isEnabled)
        assertTrue(sheet.button(R.id.btnSD).isSelected)
    }

    @Test
    fun statusListenerShowsEachEndCauseOnTheOneRowBoundToItsTask() {
        val activity = launchHome().get()
        val app = RuntimeEnvironment.getApplication()
        val listener = DownloadStatusListener(app)
        // A one-item adapter gives a single holder, to which both tasks are bound in turn.
        val adapter = DownloadListAdapter(listOf(VideoItem(title = "a.mp4")), activity, listener, {}, {})
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        val task = { name: String -> DownloadTask.Builder("http://127.0.0.1:9/$name", AppDirectory.getAppFolder()).setFilename(name).build() }
        val first = task("first.mp4")
        val second = task("second.mp4")
        val status = { holder.itemView.findViewById<TextView>(R.id.tvStatus).text.toString() }
        val action = { holder.itemView.findViewById<ImageView>(R.id.ivAction).tag }
        // Binding second to the same holder takes it away from first, so first's end leaves the
        // status text empty and only second's ends change the row.
        listener.bindViewHolder(first, holder)
        listener.bindViewHolder(second, holder)
        listener.taskEnd(first, EndCause.ERROR, IOException("lost"), SpeedCalculator())
        assertEquals("", status())

        listener.taskEnd(second, EndCause.PRE_ALLOCATE_FAILED, null, SpeedCalculator())
        // PRE_ALLOCATE_FAILED gives the disk-space text with ERROR, CANCELED gives Paused with
        // PAUSED, and ERROR gives Error: plus the exception message with ERROR.
        assertEquals("Not Enough Free Disk Space" to DownloadStatus.ERROR, status() to action())
        listener.taskEnd(second, EndCause.CANCELED, null, SpeedCalculator())
        assertEquals("Paused" to DownloadStatus.PAUSED, status() to action())
        listener.taskEnd(second, EndCause.ERROR, IOException("lost"), SpeedCalculator())
        assertEquals("Error: lost" to DownloadStatus.ERROR, status() to action())
        // An event is logged on every end, including first's, whose row was not updated; the
        // second word of each log line is the event name.
        assertEquals(listOf("download_failed", "download_failed_pre_allocate", "download_canceled", "download_failed"),
            analyticsEvents().map { it.split(" ")[1] })
    }
}
