/*
 * Holds an immutable snapshot of all the agent UI shows: enrollment and lost-mode flags, sync and
 * connectivity, the device snapshot, compliance, apps, command and event history, MQTT link state,
 * a toast, update info and an enrollment error. Every field has a default, so AgentUiState()
 * describes an unenrolled, idle device.
 */
package com.tortatra.mdm.ui.viewmodel

import com.tortatra.mdm.AgentEventLog
import com.tortatra.mdm.ApiClient
import com.tortatra.mdm.CommandHistoryStore
import com.tortatra.mdm.DeviceStatusProvider
import com.tortatra.mdm.InstalledAppsHelper

/**
 * A fresh state has online set to true but mqttConnected set to false, so the two flags are set
 * independently.
 */
data class AgentUiState(
    val enrolled: Boolean = false,
    val retired: Boolean = false,
    val lostModeActive: Boolean = false,
    val lostModeMessage: String? = null,

    val syncing: Boolean = false,
    val online: Boolean = true,
    val snapshot: DeviceStatusProvider.Snapshot? = null,
    val complianceStatus: String? = null,
    val violations: List<ApiClient.ComplianceViolation> = emptyList(),
    val apps: List<InstalledAppsHelper.AppEntry> = emptyList(),
    val requiredPackages: Set<String> = emptySet(),
    val commands: List<CommandHistoryStore.CommandEntry> = emptyList(),
    val events: List<AgentEventLog.LogEntry> = emptyList(),
    val telemetryBattery: List<Int> = emptyList(),
    val mqttConnected: Boolean = false,
    val mqttLastConnected: String = "—",

    val toastMessage: String? = null,

    val agentUpdateAvailable: Boolean = false,
    val agentUpdateInfo: String? = null,

    val enrollmentError: String? = null
)
