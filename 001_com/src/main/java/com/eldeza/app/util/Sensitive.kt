/*
 * Masks account text for display: emails keep the first user character plus the domain, and
 * all-digit strings of seven or more characters keep three leading and four trailing digits.
 */
package com.eldeza.app.util

/**
 * 账号文本脱敏。
 *  - 邮箱：保留用户名首字 + @域名，如 a***@example.com
 *  - 纯数字账号（7 位及以上）：保留前 3 + 后 4，如 123****5678
 *  - 其他原样返回
 */
fun maskAccountText(value: String): String {
    val s = value.trim()
    if (s.isEmpty()) return s
    if (s.contains('@')) {
        val user = s.substringBefore('@')
        val domain = s.substringAfter('@')
        val head = if (user.isEmpty()) "" else user.take(1)
        return "$head***@$domain"
    }
    val digits = s.filter { it.isDigit() }
    // Example: "13812345678" becomes "138****5678"; any non-digit character leaves the value
    // unmasked.
    if (digits.length >= 7 && digits.length == s.length) {
        return s.take(3) + "****" + s.takeLast(4)
    }
    return s
}
