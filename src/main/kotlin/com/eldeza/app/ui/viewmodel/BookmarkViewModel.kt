/*
 * Exposes the saved bookmarks as a state flow fed by the DAO, and deletes one by id in the view
 * model's scope. The Factory builds the view model from a DAO.
 */
package com.eldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.eldeza.app.data.db.BookmarkDao
import com.eldeza.app.data.db.BookmarkEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 收藏的分享链接：列出、删除。 */
class BookmarkViewModel(private val dao: BookmarkDao) : ViewModel() {
    /**
     * Collection starts eagerly at construction and keeps the latest list until the view model is
     * cleared. Reads before the first emission see an empty list.
     */
    val bookmarks: StateFlow<List<BookmarkEntity>> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun delete(bookmark: BookmarkEntity) {
        viewModelScope.launch { dao.delete(bookmark.id) }
    }

    @Suppress("UNCHECKED_CAST")
    class Factory(private val dao: BookmarkDao) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = BookmarkViewModel(dao) as T
    }
}
