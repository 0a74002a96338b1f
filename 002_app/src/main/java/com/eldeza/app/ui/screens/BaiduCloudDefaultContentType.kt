/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.eldeza.app.ui.screens

private object BaiduCloudDefaultContentType : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? = null
}
