/*
 * Shows a close icon only while searching is true. Tapping it leaves search mode and clears the
 * view model's search text.
 */
package io.cytabex.app.ui.conversations

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class SearchCloseButton(
    private val viewModel: ConversationListViewModel,
    private val searching: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (searching.value) {
            // Because remember is keyed on viewModel, the same click lambda is reused across
            // recompositions and rebuilt only when a different view model is passed.
            IconButton(onClick = remember(viewModel) {
                {
                    searching.value = false
                    viewModel.setSearch("")
                }
            }) { Icon(Icons.Filled.Close, contentDescription = "Close search") }
        }
    }
}
