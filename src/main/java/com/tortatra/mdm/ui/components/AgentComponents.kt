/*
 * Shared Compose pieces for the agent UI: the 600dp layout breakpoint, a bottom bar and a
 * navigation rail built from one item list, an empty-state block and the timeline Panel card. The
 * navigation components hold no state. The caller passes the current route, receives the chosen
 * route through onSelect and decides which of the two to show, typically from isTabletLayout.
 */
package com.tortatra.mdm.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/** Screens at least 600dp wide get the tablet layout, the breakpoint DashboardScreen uses too. */
@Composable
fun isTabletLayout(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/**
 * route is the string handed to onSelect and compared with currentRoute.
 */
private class NavItem(val route: String, val label: String, val icon: ImageVector)

// One list for the bottom bar and the rail, in the routes AgentApp switches on.
private val navItems = listOf(
    NavItem("dashboard", "Dashboard", Icons.Filled.Home),
    NavItem("timeline", "Timeline", Icons.Filled.DateRange),
    NavItem("compliance", "Compliance", Icons.Filled.CheckCircle),
    NavItem("apps", "Apps", Icons.Filled.List),
    NavItem("settings", "Settings", Icons.Filled.Settings),
)

/**
 * Bottom bar for narrow screens; an item is selected only by exact route equality, so an unknown
 * currentRoute highlights no item.
 */
@Composable
fun AgentBottomNav(currentRoute: String, onSelect: (String) -> Unit) {
    NavigationBar {
        navItems.forEach { item ->
            NavigationBarItem(
                selected = currentRoute == item.route,
                onClick = { onSelect(item.route) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
            )
        }
    }
}

/**
 * The rail for wide screens, with the same items, selection rule and callback as AgentBottomNav.
 */
@Composable
fun AgentNavigationRail(currentRoute: String, onSelect: (String) -> Unit) {
    NavigationRail {
        navItems.forEach { item ->
            NavigationRailItem(
                selected = currentRoute == item.route,
                onClick = { onSelect(item.route) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
            )
        }
    }
}

/**
 * Centered block with 32dp padding; icon is a string drawn as large text, not an image.
 */
@Composable
fun EmptyState(icon: String, title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(8.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
    }
}

/** A card with a badge and a timestamp over its content, one timeline entry each. */
@Composable
fun Panel(badge: String, timestamp: String, content: @Composable () -> Unit) {
    // Header row of badge and timestamp, then the caller's content below it inside 12dp padding.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(badge, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(timestamp, style = MaterialTheme.typography.bodySmall)
            }
            content()
        }
    }
}
