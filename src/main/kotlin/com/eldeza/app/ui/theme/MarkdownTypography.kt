/*
 * Builds one MarkdownTypography for compact text: six heading sizes from 20sp down to 13sp, a 13sp
 * body reused for most text slots, and a 12sp monospace style for code.
 */
package com.eldeza.app.ui.theme

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.mikepenz.markdown.model.DefaultMarkdownTypography
import com.mikepenz.markdown.model.MarkdownTypography

/** README/公告用的紧凑字号：标题 20→13sp，正文 13sp，代码等宽 12sp；颜色随主题的内容色。 */
fun compactMarkdownTypography(): MarkdownTypography {
    val body = TextStyle(fontSize = 13.sp, lineHeight = 19.sp)
    // Line height is size plus 6, so heading(20) gives 26sp and heading(13) gives 19sp, the same
    // as body.
    fun heading(size: Int) = TextStyle(fontSize = size.sp, lineHeight = (size + 6).sp, fontWeight = FontWeight.SemiBold)
    val code = TextStyle(fontSize = 12.sp, lineHeight = 17.sp, fontFamily = FontFamily.Monospace)
    // The arguments are positional, so their order must match DefaultMarkdownTypography's
    // constructor; the link style adds only an underline.
    return DefaultMarkdownTypography(
        heading(20), heading(18), heading(16), heading(15), heading(14), heading(13),
        body, code, code, body, body, body, body, body,
        TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)), body,
    )
}
