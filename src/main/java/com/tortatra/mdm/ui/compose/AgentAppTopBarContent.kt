/*
 * Draws the top app bar, titled "Device Agent", with a refresh action. A progress spinner appears
 * next to it while the observed UI state reports syncing. Tapping the button calls the view
 * model's sync.
 */
package com.tortatra.mdm.ui.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tortatra.mdm.ui.viewmodel.AgentUiState
import com.tortatra.mdm.ui.viewmodel.AgentViewModel

class AgentAppTopBarContent(
    private val state: State<AgentUiState>,
    private val viewModel: AgentViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // statusBarsPadding insets the bar so its content sits below the system status bar.
        TopAppBar(
            title = { Text("Device Agent") },
            modifier = Modifier.statusBarsPadding(),
            actions = {
                if (state.value.syncing) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .width(24.dp)
                            .padding(end = 8.dp),
                    )
                }
                IconButton(onClick = { viewModel.sync() }) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Sync")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )
    }
}
