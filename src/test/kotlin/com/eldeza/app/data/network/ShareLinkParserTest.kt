/*
 * Checks ShareLinkParser.parse against share texts pasted from ten cloud drives, each wrapped in
 * other words and carrying its access code when one is given.
 */
package com.eldeza.app.data.network

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ShareLinkParserTest {
    @Test
    fun `a share link of each cloud is recognised from pasted text, with or without its code`() {
        // Each case pairs a text with its expected id, code and platform. The code may come from a
        // label such as 提取码, 密码 or 访问码, or from a pwd or password query. Other queries such as
        // public=1 and a trailing # are left out, the Baidu id loses its leading 1, and an unknown
        // host gives null.
        val cases = listOf(
            "链接：https://pan.quark.cn/s/abc123XYZ 提取码：Qk12" to ParsedShare("abc123XYZ", "Qk12", SharePlatform.QUARK),
            "https://drive.uc.cn/s/uc99share?public=1" to ParsedShare("uc99share", null, SharePlatform.UC),
            "迅雷云盘 https://pan.xunlei.com/s/VNx_1-a?pwd=x7k2# 复制打开" to ParsedShare("VNx_1-a", "x7k2", SharePlatform.XUNLEI),
            "https://pan.baidu.com/s/1AbCdEf 密码: 8d9e" to ParsedShare("AbCdEf", "8d9e", SharePlatform.BAIDU),
            "https://yun.139.com/w/i/0H5C1ksw3Mpqe" to ParsedShare("0H5C1ksw3Mpqe", null, SharePlatform.C139),
            "https://www.123pan.com/s/abcd-EfGh 提取码:1234" to ParsedShare("abcd-EfGh", "1234", SharePlatform.PAN123),
            "https://115cdn.com/s/sw3abc?password=p115#" to ParsedShare("sw3abc", "p115", SharePlatform.PAN115),
            "https://www.guangyapan.com/s/gy_001" to ParsedShare("gy_001", null, SharePlatform.GUANGYA),
            "https://www.ilanzou.com/s/ilz42 访问码：ab12" to ParsedShare("ilz42", "ab12", SharePlatform.ILANZOU),
            "https://wwi.lanzoux.com/iAbc123 密码:5x9q" to ParsedShare("iAbc123", "5x9q", SharePlatform.LANZOU),
            "看看这个 https://example.com/s/abc" to null,
        )
        // The text is passed as the failure message, so a failing case names itself.
        for ((text, expected) in cases) assertEquals(expected, ShareLinkParser.parse(text), text)
    }
}
