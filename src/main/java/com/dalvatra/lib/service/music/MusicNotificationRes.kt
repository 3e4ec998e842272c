/*
 * Holds the resource ids the music notification uses for its small icon, its button states and the
 * fallback thumbnail.
 */
package com.dalvatra.lib.service.music

import com.dalvatra.lib.service.R

data class MusicNotificationRes(
    val smallIcon: Int,
    val previousIcon: Int,
    val nextIcon: Int,
    val playIcon: Int,
    val pauseIcon: Int,
    val defaultIcon: Int
) {
    companion object {
        /**
         * The library's own launcher icon serves as both the small icon and the fallback
         * thumbnail.
         */
        fun getDefault(): MusicNotificationRes {
            return MusicNotificationRes(
                R.drawable.ic_launcher_round,
                R.mipmap.widget_ic_front,
                R.mipmap.widget_ic_behind,
                R.mipmap.widget_ic_play,
                R.mipmap.widget_ic_stop,
                R.drawable.ic_launcher_round
            )
        }
    }
}
