/*
 * Fetches one page of a folder's children and maps each JSON entry to a ShareFile, running the
 * request on the IO dispatcher and handing the response to parseData with a mapper for its data
 * object.
 */
package com.eldeza.app.data.network

import com.eldeza.app.data.network.model.ShareFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * 获取文件列表（通用文件）；/file?pdir_fid=...&page=..&size=..
 */
internal suspend fun QuarkApi.getFileList(pdirFid: String, page: Int, size: Int, cookie: String): List<ShareFile> =
    withContext(Dispatchers.IO) {
        val url = "$base/1/clouddrive/file?$query&pdir_fid=$pdirFid&page=$page&size=$size"
        val req = get(url, cookie)
        parseData(req) { data ->
            val arr = data.optJSONArray("list") ?: JSONArray()
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so the result can be shorter than
                    // the list.
                    val it = arr.optJSONObject(i) ?: continue
                    val fid = it.optString("fid")
                    val name = it.optString("file_name").ifEmpty { it.optString("fname") }
                    // has() is checked because optLong returns 0 for a missing key, so a present
                    // size of 0 still wins over fsize.
                    val size = if (it.has("size")) it.optLong("size") else it.optLong("fsize")
                    val isDir = it.optBoolean("dir", false) || it.optInt("isdir") == 1
                    val pdir = it.optString("pdir_fid")
                    val token = it.optString("fid_token")
                    val modifyTime = BaiduApi.millisTime(it.optLong("modify_time")) // 从 API 响应中获取 modify_time
                    add(ShareFile(fid, name, size, isDir, pdir, token, modifyTime))
                }
            }
        }
    }
