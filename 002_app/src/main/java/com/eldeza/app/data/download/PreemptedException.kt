package com.eldeza.app.data.download

import java.io.IOException

/**
 * 慢连接被抢占时抛出的内部异常。
 */
internal class PreemptedException : IOException("慢连接抢占")
