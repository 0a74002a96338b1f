package com.eldeza.app.ui

import com.eldeza.app.data.repository.C139AccountRepository

/** Get 139 Cloud Cookie */
suspend fun c139Cookie(c139Repository: C139AccountRepository): String? =
    c139Repository.getAccount()?.cookie
