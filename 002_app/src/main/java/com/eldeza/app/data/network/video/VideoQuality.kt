/*
 * Pairs a quality number qn with its display label, for the qualities a parse result offers.
 */
package com.eldeza.app.data.network.video

data class VideoQuality(val qn: Int, val label: String)
