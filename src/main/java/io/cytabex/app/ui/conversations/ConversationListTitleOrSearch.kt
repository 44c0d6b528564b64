/*
 * Renders the title slot of the conversation list's top bar: while the searching flag is true it
 * shows a single-line search field, and otherwise it shows the bold app name. The field displays
 * state.value.search on each recomposition and sends every keystroke to viewModel::setSearch, so
 * the typed text appears only after the view model publishes a new state. Both flags are
 * MutableState objects owned by the caller, so a change made elsewhere recomposes this slot.
 */
package io.cytabex.app.ui.conversations

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction

// Title / search field.
private class ConversationListTitleOrSearch(
    private val viewModel: ConversationListViewModel,
    private val searching: MutableState<Boolean>,
    private val state: State<ConversationListState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading searching.value during composition subscribes this composable to the flag, so
        // flipping it swaps between the field and the title.
        if (searching.value) {
            // The container and indicators are transparent and the text and cursor are white, so
            // the field sits in the bar like the title it replaces.
            TextField(
                value = state.value.search,
                onValueChange = viewModel::setSearch,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor = Color.White,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
        } else {
            Text("CytaBex", fontWeight = FontWeight.Bold)
        }
    }
}
