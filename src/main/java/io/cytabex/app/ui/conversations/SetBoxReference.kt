package io.cytabex.app.ui.conversations

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The same shape for setBox: invoking it with a String calls setBox on the bound receiver, which
 * must be a ConversationListViewModel or the cast throws.
 */
private class SetBoxReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ConversationListViewModel::class.java, "setBox", "setBox(Ljava/lang/String;)V", 0),
    Function1<String, Any?> {
    override fun invoke(p1: String) {
        (receiver as ConversationListViewModel).setBox(p1)
    }
}
