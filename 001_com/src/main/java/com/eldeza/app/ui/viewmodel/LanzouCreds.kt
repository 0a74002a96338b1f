/*
 * Groups cookie, uid and vei into one value with structural equality.
 */
package com.eldeza.app.ui.viewmodel

internal data class LanzouCreds(val cookie: String, val uid: String, val vei: String)
