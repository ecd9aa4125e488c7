package com.daldanix.compose

import android.media.MediaPlayer
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.daldanix.beem.R
import com.daldanix.beem.base.AbstractActivity
import java.io.File

class VideoActivity: AbstractActivity(), SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    var mediaPath = ""
    var mediaPlayer = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_activity)

        // The launching intent must carry a "mediaPath" string extra; if it is missing, this cast
        // throws.
        mediaPath = intent.getStringExtra("mediaPath") as String
    }

    override fun onResume() {
        super.onResume()
        // With an empty path no callback is added, so the player is never set up.
        if (mediaPath.length > 0) {
            val videoSurface = findViewById<SurfaceView>(R.id.videoView)
            val videoHolder = videoSurface.holder
            // Playback setup waits for surfaceCreated, because setDisplay needs a surface that
            // exists.
            videoHolder.addCallback(this)
        }
    }

    // Surface created: set up muted, looping playback
    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        try {
            val videoFile = File(mediaPath)
            mediaPlayer.setScreenOnWhilePlaying(true)
            mediaPlayer.setDisplay(surfaceHolder)
            mediaPlayer.setDataSource(videoFile.absolutePath)
            mediaPlayer.setLooping(true)
            mediaPlayer.setVolume(0f, 0f)
            mediaPlayer.setOnPreparedListener(this)
            // prepare() blocks until ready, then the listener set above starts playback; any
            // failure in this block is only printed, leaving no video.
            mediaPlayer.prepare()
        } catch (e: Exception) { e.printStackTrace() }
    }

    // video prepared
    override fun onPrepared(mediaPlayer: MediaPlayer) { mediaPlayer.start() }

    // destroy Surface
    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // Stop, reset, then release, so the decoder and display are given up with the surface; a
        // fresh player waits for the surface that comes back when the user returns.
        mediaPlayer.stop()
        mediaPlayer.reset()
        mediaPlayer.release()
        mediaPlayer = MediaPlayer()
    }

    // Surface changed
    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) { }

}
