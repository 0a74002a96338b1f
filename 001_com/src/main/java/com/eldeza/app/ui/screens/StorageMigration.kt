/*
 * Picks the cache or database migration by request kind, then records the source for cleanup;
 * runCatching turns any exception into a failed Result.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.storage.StorageMigrator

internal suspend fun migrateStorage(request: MigrateRequest): Result<StorageMigrator.Report> {
    return runCatching {
        // Every kind other than CACHE takes the database branch.
        val report = if (request.kind == StorageKind.CACHE) {
            StorageMigrator.migrateCache(request.source, request.target)
        } else {
            StorageMigrator.migrateDatabase(request.source, request.target)
        }
        // Runs only after migration returns without throwing.
        if (request.kind == StorageKind.CACHE) {
            StorageMigrator.rememberCleanupForCache(request.source)
        } else {
            StorageMigrator.rememberCleanupForDatabase(request.source)
        }
        report
    }
}
