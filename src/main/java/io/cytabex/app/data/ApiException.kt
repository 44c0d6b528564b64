package io.cytabex.app.data

import java.io.IOException

/** An API error carrying the HTTP status and a message. */
class ApiException(val status: Int, message: String) : IOException(message)
