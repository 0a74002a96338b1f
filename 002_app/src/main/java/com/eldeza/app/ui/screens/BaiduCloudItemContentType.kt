/*
 * Turns a per-item content-type function into an index lookup over items; an out-of-range index
 * fails in the list access.
 */
package com.eldeza.app.ui.screens

private class BaiduCloudItemContentType(
  val contentType: (Any?) -> Any?,
  val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
