/*
 * Lists three close options: TRAY, EXIT and CANCEL.
 */
package com.eldeza.app.ui.components

enum class CloseChoice { TRAY, EXIT, CANCEL }
