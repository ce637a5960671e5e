/*
 * Click handler that marks one installed-app entry as selected by storing it in the shared
 * nullable state.
 */
package com.tortatra.mdm.ui.compose

import androidx.compose.runtime.MutableState

import com.tortatra.mdm.InstalledAppsHelper

class AppSelectAction(
    private val app: InstalledAppsHelper.AppEntry,
    private val selected: MutableState<InstalledAppsHelper.AppEntry?>
) : () -> Unit {
    override fun invoke() {
        selected.value = app
    }
}
