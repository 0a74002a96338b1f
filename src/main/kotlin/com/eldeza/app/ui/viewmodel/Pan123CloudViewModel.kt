/*
 * Connects the 123 API to DriveFolderViewModel. Each override forwards to one Pan123Api call,
 * mapping files to their fids where the API takes ids, and loading, loaded and error build
 * Pan123CloudUiState. The token is read from accessToken on every credential call. Pan123Api.ROOT
 * and a login prompt string are passed to the base.
 */
package com.eldeza.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadPlatform
import com.eldeza.app.data.network.Pan123Api
import com.eldeza.app.data.network.model.ShareFile
import kotlin.reflect.KClass

/** 123 云盘文件页。[accessToken] 给出当前账号的 token，未登录时为 null。 */
class Pan123CloudViewModel(
    private val api: Pan123Api,
    private val accessToken: suspend () -> String?,
    manager: DownloadManager,
) : DriveFolderViewModel<Pan123CloudUiState>(manager, DownloadPlatform.PAN123, Pan123Api.ROOT, "请先登录123云盘") {

    /**
     * Returns the token unchanged, which is null when no account is logged in.
     */
    override suspend fun credential() = accessToken()
    override suspend fun list(dirId: String, credential: String) = api.getFileList(dirId, credential)
    override suspend fun link(file: ShareFile, credential: String) = api.getDownloadUrl(file, credential)
    /**
     * Uses a block body so the hook returns Unit, whatever createFolder returns.
     */
    override suspend fun mkdir(parentId: String, name: String, credential: String) { api.createFolder(parentId, name, credential) }
    override suspend fun renameFile(file: ShareFile, name: String, credential: String) = api.rename(file.fid, name, credential)
    override suspend fun delete(files: List<ShareFile>, credential: String) = api.deleteFiles(files.map { it.fid }, credential)
    override suspend fun move(files: List<ShareFile>, targetId: String, credential: String) = api.moveFiles(files.map { it.fid }, targetId, credential)
    /**
     * The first file's name labels the share, and pwd comes from the caller. An empty list makes
     * first() throw NoSuchElementException.
     */
    override suspend fun share(files: List<ShareFile>, pwd: String, credential: String) =
        api.createShare(files.map { it.fid }, files.first().fname, pwd, credential)
    override fun loading() = Pan123CloudUiState.Loading
    override fun loaded(files: List<ShareFile>, pathNames: List<String>, dirFid: String) = Pan123CloudUiState.Loaded(files, pathNames, dirFid)
    override fun error(message: String) = Pan123CloudUiState.Error(message)

    /** 操作面板所对的文件。 */
    var actionTarget by mutableStateOf<ShareFile?>(null)

    class Factory(
        private val api: Pan123Api,
        private val accessToken: suspend () -> String?,
        private val manager: DownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Asking for any other ViewModel class fails require with IllegalArgumentException.
            require(modelClass == Pan123CloudViewModel::class)
            return Pan123CloudViewModel(api, accessToken, manager) as T
        }
    }
}
