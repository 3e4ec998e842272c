/*
 * Song name, thumbnail source and singer shown by the notification.
 */
package com.dalvatra.lib.service.music

import java.io.Serializable

data class MusicResource(
    val name: String,
    val thumb: String,
    val singer: String
) : Serializable
