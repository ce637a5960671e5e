/*
 * A shared no-op callback for slots that need an action but should do nothing.
 */
package com.tortatra.mdm.ui.compose

object EmptyAgentAction : () -> Unit {
    override fun invoke() { }
}
