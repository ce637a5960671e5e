/*
 * Shows the body screen for the current route string. It passes the shared view model and the
 * scaffold padding to the matching screen.
 */
package com.tortatra.mdm.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.tortatra.mdm.ui.viewmodel.AgentViewModel

class AgentAppBodyContent(
    private val viewModel: AgentViewModel,
    private val route: MutableState<String>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Reading route.value here makes this recompose when the route changes. A route outside
        // these five strings matches no branch, so the body stays empty.
        when (route.value) {
            "dashboard" -> DashboardScreen(viewModel, padding)
            "timeline" -> TimelineScreen(viewModel, padding)
            "compliance" -> ComplianceScreen(viewModel, padding)
            "apps" -> AppsScreen(viewModel, padding)
            "settings" -> SettingsScreen(viewModel, padding)
        }
    }
}
