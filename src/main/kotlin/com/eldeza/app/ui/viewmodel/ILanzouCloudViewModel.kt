/*
 * Connects the shared Lanzou folder browser to the iLanzou API, using "0" as the root folder id.
 * Every listing and file operation runs inside repository.withToken, whose block receives the
 * token that is passed on to the API. The loggedIn flow is collected from init, and each true
 * emission reloads the root. The base class handles the progress flag, messages and refreshes.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadPlatform
import com.eldeza.app.data.network.ILanzouApi
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.data.repository.ILanzouAccountRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * 蓝奏云优享版文件页：每次调用带当前账号的 appToken，过期时由仓库重新登录一次（见
 * [ILanzouAccountRepository.withToken]）；登录后回到根目录。
 */
class ILanzouCloudViewModel(
    private val api: ILanzouApi,
    private val repository: ILanzouAccountRepository,
    manager: DownloadManager,
    loggedIn: Flow<Boolean>,
) : LanzouFolderViewModel(manager, "0", "蓝奏云优享版", DownloadPlatform.ILANZOU) {

    init {
        // Emissions of false are ignored here, so the last listing stays on screen after logout.
        viewModelScope.launch { loggedIn.collect { if (it) loadRoot() } }
    }

    /** 操作面板对应的文件（点按或长按文件时设定）。 */
    var actionTarget by mutableStateOf<ShareFile?>(null)

    /** 点文件夹打开它，点文件弹出它的操作面板。 */
    fun enterFolder(file: ShareFile) {
        // A folder goes to the base, which appends it to the path and reloads. Any other file only
        // becomes actionTarget, which the UI uses to open the action sheet.
        if (file.isFolder) openFolder(file) else actionTarget = file
    }

    override suspend fun list(folderId: String) = repository.withToken { api.listFiles(it, folderId) }

    override suspend fun create(parentId: String, name: String) {
        repository.withToken { api.createFolder(it, parentId, name) }
    }

    override suspend fun renameFile(file: ShareFile, name: String) = repository.withToken { api.rename(it, file.fid, name) }

    override suspend fun moveFiles(files: List<ShareFile>, targetId: String) =
        repository.withToken { api.move(it, files.map { f -> f.fid }, targetId) }

    override suspend fun deleteFiles(files: List<ShareFile>) = repository.withToken { api.delete(it, files.map { f -> f.fid }) }

    override suspend fun shareFiles(files: List<ShareFile>): String {
        // The API result is split into a link and a code and joined on one line. For example, link
        // L and code ab12 give "L 提取码:ab12".
        val (url, pwd) = repository.withToken { api.share(it, files.map { f -> f.fid }) }
        return "$url 提取码:$pwd"
    }

    override suspend fun downloadUrl(file: ShareFile): String = repository.withToken { api.downloadUrl(it, file.fid) }

    class Factory(
        private val api: ILanzouApi,
        private val repository: ILanzouAccountRepository,
        private val manager: DownloadManager,
        private val loggedIn: Flow<Boolean>,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Asking for any other ViewModel class fails require with IllegalArgumentException.
            require(modelClass == ILanzouCloudViewModel::class)
            return ILanzouCloudViewModel(api, repository, manager, loggedIn) as T
        }
    }
}
