package com.eldeza.app.ui

import com.eldeza.app.data.repository.QuarkAccountRepository

/** Get Quark Pan Cookie */
suspend fun quarkCookie(repository: QuarkAccountRepository): String? =
    repository.getAccount()?.cookie
