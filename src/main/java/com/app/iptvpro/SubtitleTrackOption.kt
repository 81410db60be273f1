/*
 * One selectable track: its group, its index in that group, and its shown label.
 */
package com.app.iptvpro

import androidx.media3.common.Tracks

data class SubtitleTrackOption(
    val group: Tracks.Group,
    val trackIndex: Int,
    val label: String
)
