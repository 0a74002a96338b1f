/*
 * Turns a per-item key function into an index lookup over items; unlike the content type, the key
 * is never null.
 */
package com.eldeza.app.ui.screens

private class BaiduCloudItemKey(
  val key: (Any?) -> Any,
  val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
