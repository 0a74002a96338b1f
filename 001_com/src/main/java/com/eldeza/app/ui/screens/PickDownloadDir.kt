/*
 * Returns whatever path DesktopActions.pickDirectory gives, possibly null.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.util.DesktopActions

private fun pickDownloadDir(): String? = DesktopActions.pickDirectory()
