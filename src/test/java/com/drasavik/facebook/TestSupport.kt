/*
 * Shared helpers for the Robolectric tests. They drive the main looper, wait on background work,
 * read preferences and analytics logs, start the home screen, feed the clipboard and the download
 * sheet, and serve video bytes from a local HTTP server. AppTest resets process-wide singletons
 * before each test so that one test's app state does not reach the next.
 */
package com.drasavik.facebook

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.drasavik.facebook.db.VideoDatabase
import com.drasavik.facebook.ui.base.BaseActivity
import com.drasavik.facebook.ui.bottomsheet.DownloadOptionBottomSheet
import com.drasavik.facebook.ui.facebook.FacebookFragment
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.OkDownloadProvider
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import android.os.Looper
import android.util.Log
import com.drasavik.facebook.ui.home.HomeActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/** Runs the main looper's due tasks, then those of the next [ms] milliseconds. */
fun idleMain(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [done] holds, for background work (downloads, Rx, Room). */
fun waitFor(seconds: Long = 10, done: () -> Boolean) {
    // Each round checks done, fails with timed out past the deadline, runs due main-looper tasks,
    // then sleeps 20 ms so worker threads progress; the default 10 s allows about 500 rounds.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idleMain()
        Thread.sleep(20)
    }
}

/**
 * The values reach the app as remote-config defaults and not as fetched values.
 */
fun remoteConfig(vararg values: Pair<String, Any>) = FirebaseRemoteConfig.getInstance().setDefaults(mapOf(*values))

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.PREF_NAME, 0)

/**
 * Robolectric's log shadow keeps the lines written under this tag; only logEvent lines are kept,
 * and tests read the event name as their second word.
 */
fun analyticsEvents(): List<String> =
    ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("logEvent") }

/** HomeActivity started as a launcher does, after the app's ads have loaded, past its delayed setup. */
fun launchHome(): ActivityController<HomeActivity> {
    idleMain()
    // 1500 ms of looper time passes the 300 ms after which the pager is attached.
    return Robolectric.buildActivity(HomeActivity::class.java).setup().also { idleMain(1500) }
}

/** Puts [link] on the clipboard, where the home screen looks on its next resume. */
fun copyLink(controller: ActivityController<HomeActivity>, link: String) =
    (controller.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("link", link))

/** The download sheet that the Facebook tab opened, if any. */
fun downloadSheet(controller: ActivityController<HomeActivity>) =
    controller.get().supportFragmentManager.fragments.filterIsInstance<FacebookFragment>().single()
        .childFragmentManager.findFragmentByTag("DownloadOptionBottomSheet") as DownloadOptionBottomSheet?

/** Hands [sheet] a facebook.com watch page of [html], as its fetch of the video's page would. */
fun deliverWatchPage(sheet: DownloadOptionBottomSheet, html: String) {
    val request = Request.Builder().url("https://www.facebook.com/watch/?v=1").build()
    val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
        .body(ResponseBody.create(MediaType.parse("text/html"), html)).build()
    // The Call is built but never executed, so no network is used and the response reaches the
    // callback on the test's thread.
    sheet.VideoPageCallback().onResponse(OkHttpClient().newCall(request), response)
}

/** Starts the manifest's OkDownload provider, as Android does at start and Robolectric does not. */
fun startOkDownloadProvider() {
    // Each call creates and registers a fresh provider, which AppTest does right after clearing
    // OkDownload's singleton.
    Robolectric.setupContentProvider(OkDownloadProvider::class.java, "fb.videodownloader.downloadvideos.facebook.com.liulishuo.okdownload")
}

/** Runs [work] off the main thread, as Room requires, and returns its result. */
fun <T> onBackground(work: () -> T): T = Executors.newSingleThreadExecutor().submit(work).get(10, TimeUnit.SECONDS)

/**
 * A local HTTP server of video files: [size] bytes, or the range asked for, with their length; 404
 * while [missing]. While [hold] is set, each response stops after its first half until [release].
 */
class VideoServer(val size: Int = 64 * 1024) : AutoCloseable {
    // Server threads read these flags while the test thread sets them, hence @Volatile.
    @Volatile var missing = false
    @Volatile var hold = false
    // The gate starts with no permits, so a held response blocks until release() adds some or 10 s
    // pass.
    private val gate = Semaphore(0)
    // Port 0 lets the system pick a free port, which url() reads back.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            if (missing || exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.set("Content-Length", size.toString())
                exchange.sendResponseHeaders(if (missing) 404 else 200, -1)
                exchange.close()
                return@createContext
            }
            // With size 65536, bytes=1000- gives from 1000 and length 64536, answered 206 with
            // Content-Range bytes 1000-65535/65536. Without a Range header the answer is 200 with
            // all 65536 bytes.
            val range = Regex("bytes=(\\d+)-(\\d*)").find(exchange.requestHeaders.getFirst("Range").orEmpty())
            val from = range?.groupValues?.get(1)?.toInt() ?: 0
            val length = (range?.groupValues?.get(2)?.toIntOrNull() ?: (size - 1)) - from + 1
            if (range != null) exchange.responseHeaders.set("Content-Range", "bytes $from-${from + length - 1}/$size")
            exchange.sendResponseHeaders(if (range != null) 206 else 200, length.toLong())
            exchange.responseBody.use { out ->
                out.write(ByteArray(length / 2))
                out.flush()
                if (hold && length > 1) gate.tryAcquire(10, TimeUnit.SECONDS)
                out.write(ByteArray(length - length / 2))
            }
        }
        start()
    }

    fun url(name: String = "video.mp4") = "http://127.0.0.1:${server.address.port}/$name"

    fun release() {
        hold = false
        // 100 permits free every response waiting now, and later ones do not wait because hold is
        // false.
        gate.release(100)
    }

    override fun close() {
        // Releasing first lets blocked handlers finish instead of waiting out their 10 s.
        release()
        server.stop(0)
    }
}

/**
 * Each test starts with no remote-config values, free disk space, and the process-wide database and
 * download manager of this test's app rather than a previous one's; it ends with Koin stopped.
 */
abstract class AppTest {
    @Before
    fun clearProcessState() {
        remoteConfig()
        ShadowLog.clear()
        // The database and OkDownload keep static singletons tied to the previous test's
        // application; nulling them through reflection makes the next use build them for this
        // test's app.
        VideoDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        startOkDownloadProvider()
        // StatFs for external storage then reports a million blocks total, free and available, so
        // free-space checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000)
    }

    @After
    fun stopApp() {
        // Koin's global context would otherwise still be started when the next test's application
        // starts it again.
        stopKoin()
    }
}
