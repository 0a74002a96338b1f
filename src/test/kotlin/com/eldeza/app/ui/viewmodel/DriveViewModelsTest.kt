/*
 * Exercises MultiAccountViewModel and DriveQuotaViewModel against the shared AppDatabase. The
 * account test seeds two c139 rows through the DAO. It then calls setPrimary, rename and remove on
 * the view model, waits on the flow from accountsOf after each call, and then checks which account
 * the DAO reports as active. The quota test builds DriveQuotaViewModel from a map of per-drive
 * lambdas. The quark lambda is held on a CompletableDeferred, so a second loadAll can be asked
 * while the first is still suspended.
 */
package com.eldeza.app.ui.viewmodel

import com.eldeza.app.data.db.AppDatabase
import com.eldeza.app.data.db.C139AccountEntity
import com.eldeza.app.data.db.QuarkAccountEntity
import com.eldeza.app.data.network.model.QuotaInfo
import com.eldeza.app.data.repository.AccountDirectory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DriveViewModelsTest {
    private val db = AppDatabase.get()

    @Test
    fun `account sheet - switch primary, rename, remove and add go through MultiAccountViewModel`() = runBlocking {
        val dao = db.c139AccountDao()
        dao.clear()
        dao.upsert(C139AccountEntity("a", authorization = "auth-a", isPrimary = true))
        dao.upsert(C139AccountEntity("b", authorization = "auth-b", isPrimary = false))
        val vm = MultiAccountViewModel(AccountDirectory(db))
        val accounts = vm.accountsOf("c139")
        // accountsOf must hand back the same flow instance for the same key, so every wait below
        // watches the flow the view model updates.
        assertSame(accounts, vm.accountsOf("c139"))
        withTimeout(10_000) {
            accounts.first { it.size == 2 }
            vm.setPrimary("c139", "b")
            accounts.first { list -> list.single { it.isPrimary }.id == "b" }
            assertEquals("auth-b", dao.getAccount()?.authorization)
            vm.rename("c139", "b", "  工作号 ")
            // The remark is stored trimmed: "  工作号 " comes back as "工作号".
            accounts.first { list -> list.single { it.id == "b" }.remark == "工作号" }
            vm.remove("c139", "b")
            val rest = accounts.first { list -> list.map { it.id } == listOf("a") }
            // Removing the primary b leaves only a, and a must become primary again, so getAccount
            // answers with auth-a.
            assertTrue(rest.single().isPrimary)
            assertEquals("auth-a", dao.getAccount()?.authorization)
            // The last account goes too; without an embedded browser the cookie clearing is skipped.
            vm.remove("c139", "a")
            accounts.first { it.isEmpty() }
            vm.prepareAddAccount("c139")
        }
        assertNull(dao.getAccount())
    }

    @Test
    fun `quota refresh - logged-in drives get quota, logged-out and failing ones none, a refresh asked during another starts it over`() = runBlocking {
        val quark = db.quarkAccountDao()
        quark.clear()
        quark.upsert(QuarkAccountEntity("quark", cookie = "c", isPrimary = true))
        db.ucAccountDao().clear()
        val quarkCalls = AtomicInteger()
        val gate = CompletableDeferred<Unit>()
        val vm = DriveQuotaViewModel(
            mapOf(
                "quark" to {
                    val account = quark.getAccount()
                    quarkCalls.incrementAndGet()
                    // Every quark call suspends here until gate completes, which keeps the first
                    // loadAll running while the account changes and loadAll is asked again.
                    gate.await()
                    account?.let { QuotaInfo(totalBytes = 100, usedBytes = if (it.cookie == "c2") 60 else 40) }
                },
                "uc" to { db.ucAccountDao().getAccount()?.let { QuotaInfo(1, 1) } },
                "baidu" to { error("HTTP 500") },
            )
        )
        vm.loadAll()
        assertTrue(vm.loading.value)
        withTimeout(10_000) { while (quarkCalls.get() == 0) delay(10) }
        // The account changes while the first refresh still waits for its answer.
        quark.upsert(QuarkAccountEntity("quark", cookie = "c2", isPrimary = true))
        vm.loadAll()
        gate.complete(Unit)
        withTimeout(10_000) { vm.loading.first { !it } }
        // 60 used bytes can only come from a call that read cookie c2, so the refresh restarted;
        // the first call read c and would give 40.
        assertEquals(QuotaInfo(100, 60), vm.quarkQuota.value)
        assertNull(vm.ucQuota.value)
        assertNull(vm.baiduQuota.value)
        // After logout the next refresh drops the quota.
        quark.clear()
        vm.loadAll()
        withTimeout(10_000) { vm.loading.first { !it } }
        // With no quark account the lambda returns null, and the earlier 60-byte quota is replaced
        // by null instead of kept.
        assertNull(vm.quarkQuota.value)
    }
}
