package com.vimeo.player

/**
 * Stand-in for the video player library's playback info: the source the player is asked to play.
 */
class PlaybackInfo(val url: String)
