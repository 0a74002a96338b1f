package com.eldeza.app.data.download

/**
 * Private, so this tag is only visible within this file.
 */
private const val TAG = "YunX-DL"
