package com.eldeza.app.util

import java.awt.Dimension
import java.awt.Toolkit
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * A native-looking context menu at a screen point that blocks until it closes.
 * Items are `label to id`; a `"-"` label is a separator. Returns the chosen id, or 0.
 */
object Win32PopupMenu {
    fun show(items: List<Pair<String, Int>>, x: Int, y: Int): Int {
        if (!SwingUtilities.isEventDispatchThread()) {
            var result = 0
            SwingUtilities.invokeAndWait { result = show(items, x, y) }
            return result
        }
        var result = 0
        val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
        val owner = JWindow().apply {
            setLocation(x, y)
            size = Dimension(1, 1)
            isVisible = true
        }
        val menu = JPopupMenu()
        for ((label, id) in items) {
            if (label == "-") menu.addSeparator()
            else menu.add(JMenuItem(label).apply { addActionListener { result = id } })
        }
        menu.addPopupMenuListener(object : PopupMenuListener {
            override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {}
            // The item's action runs right after the menu hides, so the loop ends one event later.
            override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) { SwingUtilities.invokeLater { loop.exit() } }
            override fun popupMenuCanceled(e: PopupMenuEvent) {}
        })
        menu.show(owner, 0, 0)
        loop.enter()
        owner.dispose()
        return result
    }
}
