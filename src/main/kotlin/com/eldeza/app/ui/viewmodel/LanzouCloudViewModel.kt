/*
 * Connects the shared folder browser to the Lanzou web API, using "-1" as the root folder id. Each
 * call gets its login parameters from creds(), which builds them once from the active cookie and
 * keeps them in cachedCreds. The base calls forgetLogin after any failed load or operation, so the
 * next call fetches the parameters again. The loggedIn flow is collected from init by a
 * CredsChangeCollector built around this ViewModel.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadPlatform
import com.eldeza.app.data.network.LanzouApi
import com.eldeza.app.data.network.LanzouApiException
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.repository.LanzouAccountRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 蓝奏云文件页。登录参数（uid、vei）从当前账号的 Cookie 取得后缓存在 [cachedCreds]，登录状态每次
 * 变化（[loggedIn]，由 [CredsChangeCollector] 收）都丢掉缓存，登录时回到根目录。下载地址经分享页取得。
 */
class LanzouCloudViewModel(
    private val api: LanzouApi,
    private val repository: LanzouAccountRepository,
    manager: DownloadManager,
    loggedIn: Flow<Boolean>,
) : LanzouFolderViewModel(manager, "-1", "蓝奏云", DownloadPlatform.LANZOU) {

    /**
     * Declared internal rather than private, so other code in the module can reach it. forgetLogin
     * clears it.
     */
    internal var cachedCreds: LanzouCreds? = null

    init {
        viewModelScope.launch { loggedIn.collect(CredsChangeCollector(this@LanzouCloudViewModel)) }
    }

    /**
     * The cached value is used first. Otherwise the active cookie is turned into login parameters,
     * which are then stored. With no active cookie the chain ends in a LanzouApiException, and the
     * base shows its message as the error.
     */
    private suspend fun creds(): LanzouCreds = cachedCreds
        ?: repository.getActiveCookie()?.let { api.fetchLoginParams(it) }?.also { cachedCreds = it }
        ?: throw LanzouApiException("蓝奏云登录已失效，请重新登录")

    override fun forgetLogin() {
        cachedCreds = null
    }

    override suspend fun list(folderId: String) = api.listFolder(creds(), folderId)

    override suspend fun create(parentId: String, name: String) {
        api.createFolder(creds(), parentId, name)
    }

    override suspend fun renameFile(file: ShareFile, name: String) = api.rename(creds(), file, name)

    /**
     * Makes one API call per file, and creds() is cached after the first call. An exception stops
     * the loop, so files handled earlier stay moved and later ones are not touched.
     */
    override suspend fun moveFiles(files: List<ShareFile>, targetId: String) = files.forEach { api.move(creds(), it, targetId) }

    /**
     * Deletes file by file, in the same way as moveFiles: a failure stops the loop part-way.
     */
    override suspend fun deleteFiles(files: List<ShareFile>) = files.forEach { api.delete(creds(), it) }

    override suspend fun shareFiles(files: List<ShareFile>): String = files.map { file ->
        val (url, pwd) = api.shareInfo(creds(), file)
        // Produces one line per file and adds the password only when the share has one. For
        // example, two files give "u1" and "u2 密码:x" joined by a newline.
        if (pwd == null) url else "$url 密码:$pwd"
    }.joinToString("\n")

    override suspend fun downloadUrl(file: ShareFile): String {
        // The link is resolved through the file's share page. The share URL and optional password
        // are fetched first, then passed to fileDownloadUrl.
        val (url, pwd) = api.shareInfo(creds(), file)
        return api.fileDownloadUrl(url, pwd)
    }

    class Factory(
        private val api: LanzouApi,
        private val repository: LanzouAccountRepository,
        private val manager: DownloadManager,
        private val loggedIn: Flow<Boolean>,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            require(modelClass == LanzouCloudViewModel::class)
            return LanzouCloudViewModel(api, repository, manager, loggedIn) as T
        }
    }
}
