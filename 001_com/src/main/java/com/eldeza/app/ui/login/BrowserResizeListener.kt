/*
 * On each resize event, sizes the browser component to the panel's current width and height,
 * anchored at the origin.
 */
package com.eldeza.app.ui.login

import com.eldeza.app.ui.jcef.BrowserHolder
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

private class BrowserResizeListener(
    private val browserHolder: BrowserHolder,
    private val panel: BrowserFillPanel,
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        browserHolder.browser.uiComponent.setBounds(0, 0, panel.width, panel.height)
    }
}
