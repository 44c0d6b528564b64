package io.cytabex.app.ui.conversations

import android.content.Context
import io.cytabex.app.CytaBexApp
import io.cytabex.app.ui.common.userMessage

/** Asks the server for a test push and hands back its summary, or the failure's message. */
suspend fun runPushTest(app: CytaBexApp, context: Context, onResult: (String) -> Unit) {
    onResult(runCatching { app.api.sendTestPush() }.getOrElse { userMessage(it, app) })
}
