/*
 * Plugs the 139 drive API into DriveFolderViewModel: each action hook forwards to one C139Api
 * call, and each state hook builds a C139CloudUiState. Every operation asks the authorization
 * lambda afresh, so a login or account switch takes effect on the next call. A null result makes
 * the base class fail with the "log in first" message. Browsing starts from C139Api.ROOT, and
 * downloads are tagged with the C139 platform.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.download.DownloadPlatform
import com.eldeza.app.data.network.C139Api
import com.eldeza.app.data.network.model.ShareFile
import kotlin.reflect.KClass

/** 139 云盘文件页。[authorization] 给出当前账号的 authorization，未登录时为 null。 */
class C139CloudViewModel(
    private val api: C139Api,
    private val authorization: suspend () -> String?,
    manager: DownloadManager,
) : DriveFolderViewModel<C139CloudUiState>(manager, DownloadPlatform.C139, C139Api.ROOT, "请先登录139云盘") {

    /**
     * The base class calls this once per load or operation; nothing is cached here.
     */
    override suspend fun credential() = authorization()
    override suspend fun list(dirId: String, credential: String) = api.getFileList(dirId, credential)
    override suspend fun link(file: ShareFile, credential: String) = api.getDownloadUrl(file, credential)
    /**
     * The block body makes this override return Unit whatever createFolder returns.
     */
    override suspend fun mkdir(parentId: String, name: String, credential: String) { api.createFolder(parentId, name, credential) }
    override suspend fun renameFile(file: ShareFile, name: String, credential: String) = api.rename(file, name, credential)
    override suspend fun delete(files: List<ShareFile>, credential: String) = api.deleteFiles(files, credential)
    override suspend fun move(files: List<ShareFile>, targetId: String, credential: String) = api.moveFiles(files, targetId, credential)
    override suspend fun share(files: List<ShareFile>, pwd: String, credential: String) = api.createShare(files, pwd, credential)
    /**
     * Returns a shared object, which matters because the base class calls this while it is still
     * being constructed.
     */
    override fun loading() = C139CloudUiState.Loading
    override fun loaded(files: List<ShareFile>, pathNames: List<String>, dirFid: String) = C139CloudUiState.Loaded(files, pathNames, dirFid)
    override fun error(message: String) = C139CloudUiState.Error(message)

    /** 点文件夹进入。 */
    fun navigateInto(dir: ShareFile) = openFolder(dir)

    class Factory(
        private val api: C139Api,
        private val authorization: suspend () -> String?,
        private val manager: DownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Any other requested class fails require with IllegalArgumentException.
            require(modelClass == C139CloudViewModel::class)
            return C139CloudViewModel(api, authorization, manager) as T
        }
    }
}
