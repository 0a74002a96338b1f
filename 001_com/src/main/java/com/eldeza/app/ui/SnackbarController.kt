package com.eldeza.app.ui

/**
 * Singleton snackbar controller that lets ViewModels emit
 * snackbar messages through a shared queue.
 *
 * Usage in ViewModel: SnackbarController.show("帐号已登录")
 */
object SnackbarController {
  /**
   * One queue for the whole process, shared by every caller of show.
   */
  internal val queue = SnackbarEventQueue()

  fun show(message: String) {
    queue.show(message)
  }
}
