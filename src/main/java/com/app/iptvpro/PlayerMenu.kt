/*
 * Which track dialog the VOD player shows; NONE means none is open.
 */
package com.app.iptvpro

enum class PlayerMenu { NONE, SUBTITLES, AUDIO, QUALITY }
