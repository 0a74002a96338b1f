/*
 * Passes the GuangYa account entity straight through from the repository, so a null result from
 * getAccount reaches the caller unchanged.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.db.GuangYaAccountEntity
import com.eldeza.app.data.repository.GuangYaAccountRepository

suspend fun guangYaAccount(repository: GuangYaAccountRepository): GuangYaAccountEntity? {
    return repository.getAccount()
}
