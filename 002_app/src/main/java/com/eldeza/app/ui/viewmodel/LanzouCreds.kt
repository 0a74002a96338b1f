/*
 * Bundles a cookie, a uid and a vei into one value visible only in this file.
 */
package com.eldeza.app.ui.viewmodel

private data class LanzouCreds(val cookie: String, val uid: String, val vei: String)
