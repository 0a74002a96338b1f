/*
 * Private suspend wrapper returning readWebCredential's result, which may be null.
 */
package com.eldeza.app.ui.login

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.fetchRawWebCredential(): String? = readWebCredential()
