package io.cytabex.start

import io.cytabex.stubs.AndroidKeyStoreStandIn
import io.cytabex.stubs.ChatBackend

/**
 * The host's part, done before the app starts: the stand-in backend on a free loopback port, the
 * app's base-URL setting pointed at it, and the keystore stand-in installed.
 */
object Host {
    val backend: ChatBackend by lazy {
        ChatBackend().also { System.setProperty("cytabex.baseUrl", it.start()) }
    }

    fun start(): ChatBackend {
        AndroidKeyStoreStandIn.install()
        return backend
    }
}
