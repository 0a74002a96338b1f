package com.eldeza.app.data.db

/** Where a saved account goes (see [resolveAccountSlot]): its row id, primary flag and remark. */
data class AccountSlot(val id: String, val isPrimary: Boolean, val remark: String)
