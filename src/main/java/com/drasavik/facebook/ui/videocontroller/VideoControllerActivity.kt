package com.drasavik.facebook.ui.videocontroller

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import fb.videodownloader.downloadvideos.facebook.R

/**
 * Plays the video named by the "VIDEO_PATH" extra, a file:// or http(s) URI.
 */
class VideoControllerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_controller)
        val videoView = findViewById<VideoView>(R.id.videoView)
        val mediaController = MediaController(this)
        // Anchoring to the VideoView places the controls over it.
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("VIDEO_PATH")))
        videoView.start()
    }
}
