package io.cytabex.app.ui.chat

import io.cytabex.app.data.ConversationDetails

/** Loading state of the conversation details. */
sealed interface DetailsState {
    data object Loading : DetailsState
    data class Loaded(val details: ConversationDetails) : DetailsState
    /**
     * Carries only a message string; no details are kept on failure.
     */
    data class Failed(val message: String) : DetailsState
}
