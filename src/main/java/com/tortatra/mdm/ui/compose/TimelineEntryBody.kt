/*
 * Renders one event-log entry as its message text only; its level and time are not shown.
 */
package com.tortatra.mdm.ui.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.tortatra.mdm.AgentEventLog

@Composable
fun timelineEntryBody(entry: AgentEventLog.LogEntry) {
    Text(entry.message)
}
