package com.eldeza.app.ui

import com.eldeza.app.data.db.GuangYaAccountEntity
import com.eldeza.app.data.repository.GuangYaAccountRepository

/** Get GuangYa Cloud Account */
suspend fun guangYaAccount(guangyaRepository: GuangYaAccountRepository): GuangYaAccountEntity? =
    guangyaRepository.getAccount()
