@file:JvmName("UtilKt")

package com.belrevia.bto.toozotaupdater.util

/**
 * Portrait display size in pixels that every generated image is drawn at.
 */
const val DISPLAY_WIDTH = 400
const val DISPLAY_HEIGHT = 640
const val ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
