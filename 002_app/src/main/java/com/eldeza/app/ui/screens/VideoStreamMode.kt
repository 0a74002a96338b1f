/*
 * Four stream modes whose entries and ordinals follow declaration order, MERGE first.
 */
package com.eldeza.app.ui.screens

enum class VideoStreamMode {
    MERGE,

    AUDIO,

    VIDEO,

    SEPARATE
}
