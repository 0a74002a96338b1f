/*
 * Saves a browser login for one cloud platform through that platform's account repository and
 * returns whether it was stored. Most branches pass the cookie. The 123 and Xunlei branches
 * instead need a credential from the stored map and throw IllegalStateException when it is
 * missing. Platforms without a branch give false.
 */
package com.eldeza.app.orb

import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.HttpClients
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.Pan115Api
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.QuarkApi
import com.eldeza.app.data.network.SharePlatform
import com.eldeza.app.data.network.UCApi
import com.eldeza.app.data.network.XunleiApi
import com.eldeza.app.data.repository.C139AccountRepository
import com.eldeza.app.data.repository.LanzouAccountRepository
import com.eldeza.app.data.repository.Pan115AccountRepository
import com.eldeza.app.data.repository.Pan123AccountRepository
import com.eldeza.app.data.repository.QuarkAccountRepository
import com.eldeza.app.data.repository.UCAccountRepository
import com.eldeza.app.data.repository.XunleiAccountRepository
import okhttp3.OkHttpClient

/**
 * Each call builds a new repository and API. The client is passed on as a supplier, not as a built
 * instance.
 */
suspend fun saveOrbCloudLogin(
    db: AppDatabase,
    platform: SharePlatform,
    cookie: String,
    stored: Map<String, String>,
    client: () -> OkHttpClient = { HttpClients.apiClient() }
): Boolean = when (platform) {
    SharePlatform.QUARK -> {
        QuarkAccountRepository(db.quarkAccountDao(), QuarkApi(client)).saveQuarkAccount(cookie)
    }
    SharePlatform.UC -> {
        UCAccountRepository(db.ucAccountDao(), UCApi(client)).saveUCAccount(cookie)
    }
    SharePlatform.PAN123 -> {
        // The bearer comes from stored, and this branch ignores cookie.
        val authorization = OrbLoginPolicy.bearer(stored)
            ?: throw IllegalStateException("123网页尚未提供登录凭据，请确认已进入个人云盘页面后再试")
        Pan123AccountRepository(db.pan123AccountDao(), Pan123Api(client))
            .saveBrowserToken(authorization)
    }
    SharePlatform.C139 -> {
        // The cookie is saved only if a quota lookup with its authorization returns non-null.
        // Otherwise the result is false.
        C139AccountRepository.authorizationOf(cookie)?.let { C139Api(client).getQuota(it) }?.let {
            C139AccountRepository(db.c139AccountDao()).saveC139Account(cookie)
        } ?: false
    }
    SharePlatform.PAN115 ->
        Pan115AccountRepository(db.pan115AccountDao(), Pan115Api(client)).saveCookie(cookie)
    SharePlatform.LANZOU ->
        LanzouAccountRepository(db.lanzouAccountDao(), LanzouApi(client)).saveCookie(cookie)
    SharePlatform.XUNLEI ->
        XunleiAccountRepository(db.xunleiAccountDao(), XunleiApi(client)).saveWebCredential(
            stored["xunleiCredential"]
                ?: throw IllegalStateException("迅雷网页尚未提供登录凭据，请进入个人云盘后重试")
        )
    else -> false
}
