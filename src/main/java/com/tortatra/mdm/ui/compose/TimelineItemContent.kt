/*
 * Renders the log entry at a given index as a Panel, with the entry's level upper-cased as the
 * badge and its time formatted as the timestamp.
 */
package com.tortatra.mdm.ui.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.tortatra.mdm.AgentEventLog
import com.tortatra.mdm.ui.components.Panel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimelineItemContent(
    private val items: List<AgentEventLog.LogEntry>,
    private val fmt: SimpleDateFormat,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val e = items[i]
        // Locale.ROOT keeps the badge text the same whatever the device locale is.
        val badge = e.level.uppercase(Locale.ROOT)
        // Date(Long) reads e.time as epoch milliseconds.
        val ts = fmt.format(Date(e.time))
        Panel(
            badge = badge,
            timestamp = ts,
        ) {
            timelineEntryBody(e)
        }
    }
}
