/*
 * Masks account text for display; anything neither email-like nor a long digit string is returned
 * trimmed but otherwise unchanged.
 */
package com.eldeza.app.util

/** 账号脱敏展示：邮箱保留首字符，7 位以上纯数字保留前 3 位与后 4 位。 */
fun maskAccountText(value: String): String {
    val v = value.trim()
    if (v.isEmpty()) return v
    if (v.contains('@')) {
        val name = v.substringBefore('@')
        val domain = v.substringAfter('@')
        val head = if (name.isEmpty()) "" else name.take(1)
        return "$head***@$domain"
    }
    if (v.all { it.isDigit() } && v.length >= 7) {
        return "${v.take(3)}****${v.takeLast(4)}"
    }
    return v
}
