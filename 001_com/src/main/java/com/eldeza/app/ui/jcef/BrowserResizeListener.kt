/*
 * Resize listener that sets the browser's UI component to the panel's full size at 0,0 on every
 * resize event, without the change check the panel's doLayout makes.
 */
package com.eldeza.app.ui.jcef

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

internal class BrowserResizeListener(
    private val browserHolder: BrowserHolder,
    private val panel: BrowserLayoutPanel,
) : ComponentAdapter() {

    override fun componentResized(e: ComponentEvent) {
        browserHolder.browser.uiComponent.setBounds(0, 0, panel.width, panel.height)
    }
}
