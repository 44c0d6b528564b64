/*
 * Fills the top bar's action row with a search button, an overflow button and the dropdown menu
 * that the overflow button opens. Every action either writes to a caller-owned MutableState flag
 * (searching, menuOpen or showNotifications) or calls onSignOut, so the composable keeps no state
 * of its own.
 */
package io.cytabex.app.ui.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class TopBarActions(
    private val searching: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val onSignOut: () -> Unit,
    private val showNotifications: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The search button is hidden once searching is true, so it cannot be tapped again while
        // the search field is open.
        if (!searching.value) {
            IconButton(onClick = remember { { searching.value = true } }) {
                Icon(Icons.Filled.Search, contentDescription = "Search")
            }
        }
        IconButton(onClick = remember { { menuOpen.value = true } }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More")
        }
        // The menu's visibility follows menuOpen. A tap outside the menu or a back press calls
        // onDismissRequest, which clears the flag.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = remember { { menuOpen.value = false } }) {
            DropdownMenuItem(
                text = { Text("Notifications settings") },
                onClick = remember {
                    {
                        // The menu is closed before the notifications flag is set, so the dropdown
                        // is gone when the notification settings appear.
                        menuOpen.value = false
                        showNotifications.value = true
                    }
                },
                leadingIcon = { Icon(Icons.Filled.Notifications, contentDescription = null) },
            )
            DropdownMenuItem(
                text = { Text("Sign out") },
                onClick = remember(onSignOut) {
                    {
                        menuOpen.value = false
                        onSignOut()
                    }
                },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) },
            )
        }
    }
}
