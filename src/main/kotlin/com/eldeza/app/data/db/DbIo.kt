package com.eldeza.app.data.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a blocking JDBC [block] on the IO dispatcher; the JDBC DAOs wrap every statement in it. */
internal suspend fun <T> dbIo(block: () -> T): T = withContext(Dispatchers.IO) { block() }
