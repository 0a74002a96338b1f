/*
 * Swing panel that runs its normal BorderLayout pass and then pins the browser's UI component to
 * fill it exactly from 0,0.
 */
package com.eldeza.app.ui.jcef

import java.awt.BorderLayout

import javax.swing.JPanel

internal class BrowserLayoutPanel(
    private val browserHolder: BrowserHolder,
    layout: BorderLayout,
) : JPanel(layout) {

    override fun doLayout() {
        super.doLayout()
        val ui = browserHolder.browser.uiComponent
        // setBounds is called only when the size or position differs, so repeated layout passes
        // with no change do nothing.
        if (ui.width != width || ui.height != height || ui.x != 0 || ui.y != 0) {
            ui.setBounds(0, 0, width, height)
        }
    }
}
