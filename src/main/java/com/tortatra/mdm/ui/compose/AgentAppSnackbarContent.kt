/*
 * Places the snackbar host in the layout, so messages sent through the given SnackbarHostState
 * appear here.
 */
package com.tortatra.mdm.ui.compose

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class AgentAppSnackbarContent(private val snackbar: SnackbarHostState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SnackbarHost(snackbar)
    }
}
