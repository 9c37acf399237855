/*
 * Shows a bottom sheet that offers SD and HD downloads of one video, with a tappable cover that
 * plays it and an optional native ad. The host sets the public fields before the view is created,
 * and onViewCreated reads them once to pick SD and HD quality labels from qualityUrls. An enqueued
 * OkHttp call fetches the video's watch page with the saved cookie and scrapes hd_src and sd_src
 * links from it, then updates the HD button on the UI thread. Coroutine requests read each link's
 * content-length so the buttons can show file sizes. onDestroy cancels both kinds of pending work,
 * and button taps pass the chosen URL to listener or onUrlSelected.
 */
package com.drasavik.facebook.ui.bottomsheet

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.bumptech.glide.Glide
import com.drasavik.facebook.c.formatFileSize
import com.drasavik.facebook.c.NativeAdBinder
import com.drasavik.facebook.c.StringUtils
import com.drasavik.facebook.ui.base.BaseActivity
import com.drasavik.facebook.ui.util.isFreeAccount
import fb.videodownloader.downloadvideos.facebook.R
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class DownloadOptionBottomSheet : BaseBottomSheetDialog() {


    /**
     * Maps a quality label to its URL, for example "360p" to a link. onViewCreated re-sorts it and
     * looks up only the labels 144p to 1080p by name, skipping any entry whose URL is empty.
     */
    var qualityUrls: Map<String, String> = emptyMap()
    var coverUrl: String? = ""
    /**
     * This is the SD link given to listener and to the size fetch. VideoPageCallback replaces it
     * only when the scraped sd_src is a valid URL.
     */
    var sdVideoDownloadUrl: String = ""
    /**
     * This stays empty until VideoPageCallback scrapes an HD link. While it is empty, the cover
     * and play taps fall back to the SD link.
     */
    var hdVideoDownloadUrl: String = ""
    /**
     * This is put into the watch-page URL built by fetchHdVideoUrl.
     */
    var videoId: String = ""
    /**
     * This receives the URL to play when the cover or play icon is tapped. The default does
     * nothing.
     */
    var onUrlSelected: (String) -> Unit = {}
    /**
     * These labels are shown in tvQuality. Both stay empty when qualityUrls holds none of the
     * labels checked in onViewCreated.
     */
    private var hdQuality: String = ""
    private var sdQuality: String = ""
    private var title: String = ""
    /**
     * This gets the chosen URL from the SD or HD button. When it is null, a tap only dismisses the
     * sheet.
     */
    var listener: DownloadSelectionListener? = null

    /**
     * This is assigned in onViewCreated only when activity is non-null. fetchHdVideoUrl and
     * VideoPageCallback read it, so they must run after that assignment.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * This is the parent of coroutineScope, so cancelling it in onDestroy stops every size fetch
     * still running on Main.
     */
    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * The page fetch and the size fetches share this one client, so dispatcher().cancelAll() in
     * onDestroy reaches all of their calls.
     */
    private val httpClient: OkHttpClient = OkHttpClient().newBuilder().followRedirects(true).followSslRedirects(true).retryOnConnectionFailure(true).build()

    interface DownloadSelectionListener {
        // isHd is true from the HD button and false from the SD button.
        fun onDownloadRequested(url: String, isHd: Boolean)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_bottom_sheet_download_option, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Glide.with(activity!!)
            .load(coverUrl)
            .into(requireView().findViewById<ImageView>(R.id.ivVideoCover))

        // This must run before the quality branch below, because fetchHdVideoUrl reads
        // sharedPreferences for the cookie.
        activity?.let {
            sharedPreferences = it.getSharedPreferences(BaseActivity.PREF_NAME, Context.MODE_PRIVATE)
        }

        // Native Ad
        if (isFreeAccount(requireContext()) && FirebaseRemoteConfig.getInstance().getBoolean("show_native_ads")) {
            NativeAdBinder.loadAd(
                activity!!,
                requireView().findViewById(R.id.native_ad_container),
                {
                    // The lambda expands the sheet to full height and scrolls it to the end. The
                    // Material design_bottom_sheet container is needed to reach its
                    // BottomSheetBehavior.
                    dialog?.let { sheetDialog ->
                        sheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                            ?.let { bottomSheet ->
                                val behavior = BottomSheetBehavior.from(bottomSheet)
                                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            }

                        // Scroll to bottom
                        this@DownloadOptionBottomSheet.view?.findViewById<NestedScrollView>(R.id.nestedScrollView)
                            ?.post {
                                this@DownloadOptionBottomSheet.view?.findViewById<NestedScrollView>(R.id.nestedScrollView)
                                    ?.fullScroll(View.FOCUS_DOWN)
                            }
                    }
                },
                false
            )
        }

        requireView().findViewById<ImageButton>(R.id.btnClose)?.setOnClickListener {
            dismiss()
        }


        // Sort qualities by key
        qualityUrls = qualityUrls.toList().sortedWith(KeyComparator()).toMap()

        // With no labels, SD is selected and the quality text is hidden. fetchHdVideoUrl then
        // replaces the not-found text with loading text and tries the page anyway.
        if (qualityUrls.isEmpty()) {
            setQualityButtonSelected(requireView().findViewById(R.id.btnSD), true)
            setQualityButtonSelected(requireView().findViewById(R.id.btnHD), false)
            requireView().findViewById<TextView>(R.id.tvQuality).visibility = View.GONE

            // Setup HD quality button
            requireView().findViewById<MaterialButton>(R.id.btnHD).text =
                getString(R.string.hd_not_found)

            // Fetch HD quality
            fetchHdVideoUrl()
        } else {
            //Select SD quality
            if (qualityUrls.containsKey("360p") && !TextUtils.isEmpty(qualityUrls.getValue("360p"))) {
                sdQuality = "360p"
                setQualityButtonSelected(requireView().findViewById(R.id.btnSD), true)
                setQualityButtonSelected(requireView().findViewById(R.id.btnHD), false)
            } else if (qualityUrls.containsKey("240p") && !TextUtils.isEmpty(qualityUrls.getValue("240p"))) {
                sdQuality = "240p"
                setQualityButtonSelected(requireView().findViewById(R.id.btnSD), true)
                setQualityButtonSelected(requireView().findViewById(R.id.btnHD), false)
            } else if (qualityUrls.containsKey("144p") && !TextUtils.isEmpty(qualityUrls.getValue("144p"))) {
                sdQuality = "144p"
                setQualityButtonSelected(requireView().findViewById(R.id.btnSD), true)
                setQualityButtonSelected(requireView().findViewById(R.id.btnHD), false)
            }

            // Select HD quality
            if (qualityUrls.containsKey("1080p") && !TextUtils.isEmpty(qualityUrls.getValue("1080p"))) {
                hdQuality = "1080p"
            } else if (qualityUrls.containsKey("960p") && !TextUtils.isEmpty(qualityUrls.getValue("960p"))) {
                hdQuality = "960p"
            } else if (qualityUrls.containsKey("840p") && !TextUtils.isEmpty(qualityUrls.getValue("840p"))) {
                hdQuality = "840p"
            } else if (qualityUrls.containsKey("720p") && !TextUtils.isEmpty(qualityUrls.getValue("720p"))) {
                hdQuality = "720p"
            }

            // This restores the SD label. The btnHD call in the branch above wrote hdQuality,
            // still empty at that point, into tvQuality.
            requireView().findViewById<TextView>(R.id.tvQuality).text = sdQuality
            requireView().findViewById<TextView>(R.id.tvQuality).visibility = View.VISIBLE

            // Without an HD label, the watch page is never fetched and the HD button stays
            // disabled.
            if (TextUtils.isEmpty(hdQuality)) {
                requireView().findViewById<MaterialButton>(R.id.btnHD).isEnabled = false
                requireView().findViewById<MaterialButton>(R.id.btnHD).text =
                    getString(R.string.hd_not_found)
            } else {
                fetchHdVideoUrl()
            }
        }

        // This runs in both branches with the host-given SD link, not a scraped one. An empty link
        // makes the request fail inside performHttpConnection, and the button text then stays
        // unchanged.
        fetchContentLength(
            sdVideoDownloadUrl,
            requireView().findViewById(R.id.btnSD)
        ) // Fetch SD file size


        // Actions
        requireView().findViewById<ImageView>(R.id.ivVideoCover).setOnClickListener {
            if (TextUtils.isEmpty(hdVideoDownloadUrl)) {// Only SD available
                onUrlSelected(sdVideoDownloadUrl)
            } else {// HD available
                onUrlSelected(hdVideoDownloadUrl)
            }
        }
        requireView().findViewById<ImageView>(R.id.ivActionPlay).setOnClickListener {
            if (TextUtils.isEmpty(hdVideoDownloadUrl)) {// Only SD available
                onUrlSelected(sdVideoDownloadUrl)
            } else {// HD available
                onUrlSelected(hdVideoDownloadUrl)
            }
        }

        // The SD button hands over the SD link with isHd false, then dismisses the sheet.
        requireView().findViewById<MaterialButton>(R.id.btnSD).setOnClickListener {
            listener?.onDownloadRequested(sdVideoDownloadUrl, false)
            dismiss()
        }

        requireView().findViewById<MaterialButton>(R.id.btnHD).setOnClickListener {
            listener?.onDownloadRequested(hdVideoDownloadUrl, true)
            dismiss()
        }
    }

    /**
     * This sets the button's selected state and writes the matching label into tvQuality. The when
     * compares against the two looked-up buttons, so any other button only changes state.
     * requireView throws if the view is gone.
     */
    fun setQualityButtonSelected(button: MaterialButton, isSelected: Boolean) {
        button.isSelected = isSelected
        when (button) {
            requireView().findViewById<MaterialButton>(R.id.btnSD) -> {
                requireView().findViewById<TextView>(R.id.tvQuality).text = sdQuality
            }

            requireView().findViewById<MaterialButton>(R.id.btnHD) -> {
                requireView().findViewById<TextView>(R.id.tvQuality).text = hdQuality
            }
        }
    }

    /**
     * This disables the HD button with loading text and requests the watch page with a desktop
     * user agent and the stored cookie. The result arrives on an OkHttp thread in
     * VideoPageCallback.
     */
    private fun fetchHdVideoUrl() {
        // Setup HD quality button
        requireView().findViewById<MaterialButton>(R.id.btnHD).text =
            getString(R.string.hd_loading)
        requireView().findViewById<MaterialButton>(R.id.btnHD).isEnabled =
            false
        val videoUrl = "https://www.facebook.com/watch/?v=$videoId"

        Timber.d("Getting video HD... $videoUrl")

        val request = Request.Builder().url(videoUrl)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36"
            )
            .header("Cookie", sharedPreferences.getString("cookie", "")!!)
            .build()

        httpClient.newCall(request).enqueue(VideoPageCallback())
    }

    /**
     * The class is inner so it can write the URL fields and touch the view. Both callbacks run off
     * the main thread, so UI changes go through runOnUiThread.
     */
    inner class VideoPageCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Calls cancelled by onDestroy skip all UI work and logging.
            if (!call.isCanceled) {
                activity?.let { hostActivity ->
                    hostActivity.runOnUiThread {
                        // The code goes on only when both buttons are still found, that is, while
                        // the fragment still has its view.
                        if (view?.findViewById<MaterialButton>(R.id.btnHD)
                                ?.let {
                                    view?.findViewById<MaterialButton>(
                                        R.id.btnSD
                                    )
                                } == null
                        ) {
                            return@runOnUiThread
                        }
                        // SD stays usable while HD is disabled, greyed and labelled not found.
                        requireView().findViewById<MaterialButton>(R.id.btnHD)?.isEnabled = false
                        requireView().findViewById<MaterialButton>(R.id.btnHD)
                            .text = getString(R.string.hd_not_found)
                        requireView().findViewById<MaterialButton>(R.id.btnHD)
                            .setStrokeColorResource(R.color.greyDark)

                        Toast.makeText(
                            hostActivity,
                            R.string.hd_video_not_found,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                Timber.d("getVideoHDDownloadUrl onFailure: " + e.message)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // A cancelled call or a non-2xx response does nothing here. The HD button then keeps
            // its loading text and stays disabled.
            if (!call.isCanceled && response.isSuccessful) {
                // Unescape the page source before searching for the video sources
                val responseBody =
                    response.body()?.string()?.replace("\\/", "/")
                        ?.replace("\\u0025", "%")
                        ?.replace("%3D", "=")
                        ?.replace("%26", "&")
                        ?.replace("%2B", "+")
                        ?.replace("%2F", "/")
                        ?.replace("%3F", "?")
                        ?.replace("%40", "@")
                // The pattern matches the quoted "hd_src":" key followed by a URL. Any key prefix
                // left in the result is stripped on the next line.
                hdVideoDownloadUrl = StringUtils.unescapeHtml(
                    StringUtils.findRegexGroup(
                        responseBody,
                        "\"hd_src\":\"(http|ftp|https):\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?",
                        0
                    )
                )
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("\"hd_src\":\"", "")
                Timber.d("HD Src \"hd_src\": $hdVideoDownloadUrl")

                // This falls back to the unquoted hd_src:" form when the quoted key gave nothing.
                if (TextUtils.isEmpty(hdVideoDownloadUrl)) {
                    hdVideoDownloadUrl = StringUtils.unescapeHtml(
                        StringUtils.findRegexGroup(
                            responseBody,
                            "hd_src:\"(http|ftp|https):\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?",
                            0
                        )
                    )

                    hdVideoDownloadUrl = hdVideoDownloadUrl.replace("hd_src:\"", "")

                    Timber.d("HD Src hd_src: $hdVideoDownloadUrl")
                }


                // The same two-step search is repeated for sd_src.
                var sdSrc = StringUtils.unescapeHtml(
                    StringUtils.findRegexGroup(
                        responseBody,
                        "\"sd_src\":\"(http|ftp|https):\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?",
                        0
                    )
                ).replace("\"sd_src\":\"", "")
                Timber.d("SD Src \"sd_src\": $sdSrc")

                if (TextUtils.isEmpty(sdSrc)) {
                    sdSrc = StringUtils.unescapeHtml(
                        StringUtils.findRegexGroup(
                            responseBody,
                            "sd_src:\"(http|ftp|https):\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?",
                            0
                        )
                    )
                        .replace("sd_src:\"", "")
                    Timber.d("SD Src sd_src: $sdSrc")
                }

                // Only a valid scraped URL replaces the SD link; otherwise the host-given value is
                // kept.
                if (!TextUtils.isEmpty(sdSrc) && URLUtil.isValidUrl(sdSrc)) {
                    sdVideoDownloadUrl = sdSrc
                }

                Timber.d("SD Src sdVideoDownloadUrl: $sdVideoDownloadUrl")

                // Show HD quality
                activity?.let { hostActivity ->
                    hostActivity.runOnUiThread {
                        if (view?.findViewById<MaterialButton>(R.id.btnHD)
                                ?.let {
                                    view?.findViewById<MaterialButton>(
                                        R.id.btnSD
                                    )
                                } == null
                        ) {
                            return@runOnUiThread
                        }
                        // This text is overwritten in the not-found branch and replaced by the
                        // size label in the other branch.
                        requireView().findViewById<MaterialButton>(R.id.btnHD)
                            ?.setText("HD " + context?.getString(R.string.download))

                        // An empty or invalid HD link selects SD, disables and greys HD, and shows
                        // a toast.
                        if (TextUtils.isEmpty(hdVideoDownloadUrl) || !URLUtil.isValidUrl(
                                hdVideoDownloadUrl
                            )
                        ) {
                            setQualityButtonSelected(requireView().findViewById(R.id.btnSD), true)
                            setQualityButtonSelected(requireView().findViewById(R.id.btnHD), false)

                            requireView().findViewById<MaterialButton>(R.id.btnHD)
                                ?.isEnabled = false
                            requireView().findViewById<MaterialButton>(R.id.btnHD)
                                ?.setStrokeColorResource(R.color.greyDark)
                            requireView().findViewById<MaterialButton>(R.id.btnHD)
                                ?.text = getString(R.string.hd_not_found)

                            Toast.makeText(
                                hostActivity,
                                R.string.hd_video_not_found,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // When the stored flag is true, HD becomes the selected button and
                            // tvQuality shows hdQuality. Otherwise the selection stays as set in
                            // onViewCreated.
                            if (sharedPreferences.getBoolean("last_download_times_is_HD", false)) {
                                setQualityButtonSelected(
                                    requireView().findViewById(R.id.btnSD),
                                    false
                                )
                                setQualityButtonSelected(
                                    requireView().findViewById(R.id.btnHD),
                                    true
                                )
                            }

                            requireView().findViewById<MaterialButton>(R.id.btnHD)
                                ?.isEnabled = true

                            // When it succeeds, this turns "HD Download" into the same text
                            // followed by the formatted size.
                            fetchContentLength(
                                hdVideoDownloadUrl,
                                requireView().findViewById(R.id.btnHD)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The coroutine starts on Main, waits for performHttpConnection on IO, and edits the button
     * back on Main. A null or non-2xx response leaves the text untouched.
     */
    private fun fetchContentLength(url: String, qualityButton: MaterialButton) {
        coroutineScope.launch {
            val response = performHttpConnection(url)
            // Only the headers are read, so the body is closed to free the connection.
            response?.close()
            if (response != null && response.isSuccessful) {
                val contentLength =
                    try {
                        // A missing header makes `!!` throw, and a non-numeric value throws too;
                        // both give 0.
                        response.header("content-length")?.toLong()!!
                    } catch (e: Exception) {
                        0L
                    }

                // When the view is gone, both lookups return null and neither branch matches the
                // non-null button, so nothing is written.
                when (qualityButton) {
                    view?.findViewById<MaterialButton>(R.id.btnSD) -> {
                        requireView().findViewById<MaterialButton>(R.id.btnSD)?.text =
                            "SD " + context?.getString(R.string.download) + " (" + formatFileSize(
                                contentLength
                            ) + ")"
                    }

                    view?.findViewById<MaterialButton>(R.id.btnHD) -> {
                        requireView().findViewById<MaterialButton>(R.id.btnHD)?.text =
                            "HD " + context?.getString(R.string.download) + " (" + formatFileSize(
                                contentLength
                            ) + ")"
                    }
                }
            }
        }
    }

    /**
     * This sends a GET with a desktop user agent and no cookie. Any exception, including one from
     * an invalid URL such as "", gives null. The caller must close the returned response.
     */
    internal suspend fun performHttpConnection(url: String): Response? {
        return withContext(Dispatchers.IO) {
            Timber.d("Getting response: -> $url")

            try {
                val request = Request.Builder().url(url)
                    .header(
                        "User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36"
                    )
                    .build()
                httpClient.newCall(request).execute()
            } catch (e: Exception) {
                null
            }
        }
    }


    /**
     * Cancelling the OkHttp calls sends them to onFailure with isCanceled true, which skips all UI
     * work there.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        httpClient.dispatcher().cancelAll()
    }

    /**
     * This compares only the keys, lexically, and ignores the values.
     */
    class KeyComparator : Comparator<Pair<String, String>> {
        override fun compare(o1: Pair<String, String>, o2: Pair<String, String>): Int {
            return compareValues(o1.first, o2.first)
        }
    }
}
