/*
 * Represents one named entry, either a folder or an item carrying video media or a shared file,
 * with an observable selection flag.
 */
package com.eldeza.app.orb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.network.video.VideoMedia

class OrbPart(
    val name: String,
    val isFolder: Boolean = false,
    val media: VideoMedia? = null,
    val file: ShareFile? = null
) {
    /**
     * Non-folders start selected, and folders start unselected.
     */
    var selected: Boolean by mutableStateOf(!isFolder)
}
