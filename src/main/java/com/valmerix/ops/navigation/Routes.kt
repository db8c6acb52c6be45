/*
 * Route names shared by the nav graph and its navigate calls.
 */
package com.valmerix.ops.navigation

object Routes {
    const val LAUNCHER = "launcher"
    const val INBOX = "inbox"
}
