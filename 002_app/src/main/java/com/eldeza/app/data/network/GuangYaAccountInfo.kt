package com.eldeza.app.data.network

/** User id + nickname. */
data class GuangYaAccountInfo(val userId: String, val nickname: String)
