/*
 * Maps DAO account flows through SecureAccountDaos.decryptUc, so collectors receive decrypted
 * entities.
 */
package com.eldeza.app.data.db

import com.eldeza.app.data.security.CredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A null emission passes through as null without calling decryptUc.
 */
fun observeAccountFlow(
    flow: Flow<UCAccountEntity?>,
    dao: UCAccountDao,
    cipher: CredentialCipher,
): Flow<UCAccountEntity?> = flow.map { entity ->
    entity?.let { SecureAccountDaos.decryptUc(dao, cipher, it) }
}

/**
 * Any entity for which decryptUc returns null is dropped from the emitted list.
 */
fun observeAccountsFlow(
    flow: Flow<List<UCAccountEntity>>,
    dao: UCAccountDao,
    cipher: CredentialCipher,
): Flow<List<UCAccountEntity>> = flow.map { list ->
    list.mapNotNull { SecureAccountDaos.decryptUc(dao, cipher, it) }
}
