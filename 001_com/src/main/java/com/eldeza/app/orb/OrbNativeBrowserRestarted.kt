package com.eldeza.app.orb

// 来源窗口重启后抛出，提示调用方重试当前操作。
class OrbNativeBrowserRestarted : IllegalStateException("来源窗口已恢复，请重试当前操作")
