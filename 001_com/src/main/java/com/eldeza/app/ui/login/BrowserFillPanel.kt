/*
 * Swing panel that pins the browser component to its origin and full size after each standard
 * layout pass.
 */
package com.eldeza.app.ui.login

import com.eldeza.app.ui.jcef.BrowserHolder
import java.awt.BorderLayout
import javax.swing.JPanel

internal class BrowserFillPanel(
    private val browserHolder: BrowserHolder,
    layout: BorderLayout,
) : JPanel(layout) {
    // Keeps the browser component covering the whole panel.
    override fun doLayout() {
        super.doLayout()
        val uiComponent = browserHolder.browser.uiComponent
        // Only resets bounds that differ, avoiding redundant setBounds calls.
        if (uiComponent.width != width || uiComponent.height != height || uiComponent.x != 0 || uiComponent.y != 0) {
            uiComponent.setBounds(0, 0, width, height)
        }
    }
}
