/*
 * Shows the bottom navigation bar, but only on non-tablet layouts. Choosing an item writes that
 * route string into the given mutable state.
 */
package com.tortatra.mdm.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.tortatra.mdm.ui.components.AgentBottomNav

class AgentAppBottomNavContent(
    private val tablet: Boolean,
    private val route: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // On tablets this emits nothing, so no bottom bar is drawn.
        if (!tablet) {
            // Keep the same selection callback across recompositions
            val onSelect = remember<(String) -> Unit> { { route.value = it } }
            // The current route comes from the state, so the highlighted item follows any outside
            // route change too.
            AgentBottomNav(currentRoute = route.value, onSelect = onSelect)
        }
    }
}
