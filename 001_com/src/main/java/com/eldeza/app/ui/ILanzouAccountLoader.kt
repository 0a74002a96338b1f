/*
 * Passes the ILanzou account entity straight through from the repository, so a null result from
 * getAccount reaches the caller unchanged.
 */
package com.eldeza.app.ui

import com.eldeza.app.data.db.ILanzouAccountEntity
import com.eldeza.app.data.repository.ILanzouAccountRepository

suspend fun iLanzouAccount(repository: ILanzouAccountRepository): ILanzouAccountEntity? {
    return repository.getAccount()
}
