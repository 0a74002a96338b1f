/*
 * Sets isSaving around the suspending onSave call, then either shows a success snackbar and calls
 * onSaved, or shows a failure snackbar when onSave returns false.
 */
package com.eldeza.app.ui.jcef

import androidx.compose.runtime.MutableState

import com.eldeza.app.ui.SnackbarController

/** 提交 Cookie，并按校验结果提示。 */
internal suspend fun saveLoginCookie(
    onSave: suspend (String) -> Boolean,
    cookie: String,
    onSaved: () -> Unit,
    isSaving: MutableState<Boolean>,
) {
    isSaving.value = true
    val ok = onSave(cookie)
    isSaving.value = false
    if (ok) {
        SnackbarController.show("登录成功")
        onSaved()
    } else {
        SnackbarController.show("Cookie 校验失败，请确认已登录")
    }
}
