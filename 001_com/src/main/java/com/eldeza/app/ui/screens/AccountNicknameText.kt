/*
 * Renders an account's nickname as Compose text, substituting a fixed placeholder label.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldeza.app.data.db.MultiAccountEntity

@Composable
internal fun AccountNicknameText(account: MultiAccountEntity) {
    // Nicknames containing only whitespace also count as blank.
    val nickname = if (account.nickname.isBlank()) "留空则显示昵称" else account.nickname
    Text(nickname)
}
