/*
 * Lists three motion formats: live, static image and video.
 */
package com.eldeza.app.ui.screens

enum class MotionFormat {
    LIVE,
    STATIC_IMAGE,
    VIDEO,
}
