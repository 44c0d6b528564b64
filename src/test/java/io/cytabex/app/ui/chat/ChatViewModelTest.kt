/*
 * Drives one ChatViewModel for Maria's conversation against the test backend. It syncs once, then
 * makes a send that ends FAILED and adds a reaction and a visitor message on the server. A second
 * sync must merge all of it, and a reaction on the unsent draft must show at once and then be
 * taken back.
 */
package io.cytabex.app.ui.chat

import android.net.Uri
import io.cytabex.app.data.PendingFile
import io.cytabex.app.data.SendState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatViewModelTest : ChatTestBase() {
    @Test fun mergesByUuidKeepsUnsentLastAndRevertsAFailedReaction() {
        signIn()
        val vm = ChatViewModel(app, MARIA, null)
        runBlocking { vm.sync() }
        // Index 2 is "Here it is.", the receipt message whose uuid gets the server-side reaction
        // below.
        val receipt = vm.state.value.messages[2]
        assertEquals("Maria Lopez", vm.state.value.contactName)

        // Nothing here creates missing.txt, so the attachment cannot be read and the draft ends
        // FAILED instead of reaching the server.
        vm.send("draft", listOf(PendingFile(Uri.fromFile(File(app.cacheDir, "missing.txt")), "missing.txt", "text/plain")))
        until { vm.state.value.messages.last().sendState == SendState.FAILED }
        runBlocking { app.api.react(MARIA, receipt.uuid, "like") } // an update to an earlier message
        backend.addVisitorMessage(MARIA, "Hello?")
        runBlocking { vm.sync() }
        val merged = vm.state.value.messages
        assertEquals(listOf("Hello! I was charged twice for order #8812.", "Sorry about that, Maria. Could you send me the receipt?",
            "Here it is.", "Can you refund the second payment today?", "Hello?", "draft"), merged.map { it.body })
        assertEquals(listOf("like"), merged.single { it.uuid == receipt.uuid }.reactions.map { it.type })

        // The server knows no unsent bubble, so the optimistic chip is taken back.
        vm.dismissNotice()
        vm.react(merged.last(), "heart")
        assertEquals(listOf("heart"), vm.state.value.messages.last().reactions.map { it.type })
        until { vm.state.value.notice != null }
        assertTrue(vm.state.value.messages.last().reactions.isEmpty())
    }
}
