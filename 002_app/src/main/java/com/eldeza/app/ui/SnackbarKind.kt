/*
 * Severity categories carried by each queued snackbar event.
 */
package com.eldeza.app.ui

enum class SnackbarKind { Info, Success, Warning, Error }
