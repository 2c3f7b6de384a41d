package com.vimeo.player.cast

/**
 * Stand-in for the cast device (a Chromecast receiver, not rebuilt here): whether one is connected, and
 * how many times the app disconnected it.
 */
class CastManager {

    var isConnected = false

    var disconnects = 0

    fun disconnect() {
        isConnected = false
        disconnects++
    }
}
