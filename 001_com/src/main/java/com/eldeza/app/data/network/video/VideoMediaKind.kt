/*
 * Tags each VideoMedia so VideoParseResult can count videos and images.
 */
package com.eldeza.app.data.network.video

enum class VideoMediaKind {
    VIDEO,
    IMAGE,
    AUDIO
}
