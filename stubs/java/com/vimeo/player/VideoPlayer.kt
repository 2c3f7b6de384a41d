package com.vimeo.player

import android.os.Handler
import android.os.Looper

/**
 * Stand-in for the video player library's player, a renderer that is not rebuilt here: it records what it
 * is asked to do in [calls] and reports a started playback, unless a test sets [startsPlayback] to false
 * (the start then times out). A test reports a playback error through [onError].
 */
class VideoPlayer {

    val calls = ArrayList<String>()

    var startsPlayback = true

    var playbackInfo: PlaybackInfo? = null
        private set

    var onPlaybackStarted: (() -> Unit)? = null

    var onError: ((Throwable) -> Unit)? = null

    fun loadVideo(playbackInfo: PlaybackInfo) {
        this.playbackInfo = playbackInfo
        calls += "loadVideo ${playbackInfo.url}"
    }

    fun startPlayback() {
        calls += "startPlayback"
        if (startsPlayback) Handler(Looper.getMainLooper()).post { onPlaybackStarted?.invoke() }
    }

    fun retry() {
        calls += "retry"
    }
}
