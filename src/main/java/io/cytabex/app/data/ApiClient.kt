/*
 * Wraps the mobile REST API behind suspend calls that build OkHttp requests, run them on the IO
 * dispatcher and turn JSON replies into the app's data classes. Nearly every call goes through
 * send, which adds the Accept and Bearer headers, parses the body and turns any non-2xx reply into
 * an ApiException. The bearer token is read from SessionStore on each request, so a token saved
 * after login applies to the next call. Attachment downloads and multipart uploads stream bytes
 * instead of building JSON.
 */
package io.cytabex.app.data

import android.content.ContentResolver
import io.cytabex.app.BuildConfig

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink
import okio.source

import org.json.JSONObject

/**
 * onUnauthorized runs on the IO dispatcher thread inside send, just before the 401 is thrown as an
 * ApiException.
 */
class ApiClient(
    private val session: SessionStore,
    private val contentResolver: ContentResolver,
    private val onUnauthorized: () -> Unit,
) {
    // The cytabex.baseUrl system property points a run or a test at another server.
    val baseUrl: String = System.getProperty("cytabex.baseUrl", BuildConfig.BASE_URL).trimEnd('/') + "/api/mobile"
    /**
     * Shared by every JSON body; the charset is sent as part of the Content-Type.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * The write limit is longer than the read and connect limits, which leaves more time for
     * sending request bodies such as attachment uploads.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Null when the session holds no token, in which case requests go out without an Authorization
     * header.
     */
    val authorizationHeader: String?
        get() = session.token?.let { "Bearer $it" }

    fun attachmentUrl(uuid: String) = "$baseUrl/attachments/$uuid"

    suspend fun login(email: String, password: String, deviceName: String): Pair<String, User> {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_name", deviceName)
            .put("platform", "android")

        // Sent without the session token; the returned token is handed back, not stored here.
        val json = send(post("/login", body), authenticated = false)
        return json.getString("token") to User.fromJson(json.getJSONObject("user"))
    }

    suspend fun me(): User = send(get("/me")).getJSONObject("user").let(User::fromJson)

    suspend fun logout(pushToken: String?) {
        // Android's org.json drops a key put with a null value, so push_token is left out when
        // pushToken is null.
        send(post("/logout", JSONObject().put("push_token", pushToken)))
    }

    suspend fun registerPushDevice(token: String, deviceName: String) {
        val body = JSONObject()
            .put("token", token)
            .put("platform", "android")
            .put("browser", "CytaBex Android")
            .put("device_name", deviceName)
        send(post("/push-devices", body))
    }

    suspend fun sendTestPush(): String {
        val json = send(post("/push-test", JSONObject()))
        // Missing counts read as 0, giving for example "Sent (2/3)" or " (0/0)" on an empty reply.
        return "${json.optString("message")} (${json.optInt("successful_devices")}/${json.optInt("attempted_devices")})"
    }

    suspend fun conversations(box: String, assignment: String, search: String?, page: Int): ConversationPage {
        // The page size is fixed at 40, and search is added only when it has non-blank text.
        val url = "$baseUrl/conversations".toHttpUrl().newBuilder()
            .addQueryParameter("box", box)
            .addQueryParameter("assignment", assignment)
            .addQueryParameter("page", page.toString())
            .addQueryParameter("limit", "40")
            .apply { if (!search.isNullOrBlank()) addQueryParameter("search", search) }
            .build()
        val json = send(Request.Builder().url(url).get())
        return ConversationPage(
            conversations = json.optJSONArray("conversations").objects().map(ConversationSummary::fromJson),
            nextPage = json.optJSONObject("pagination")?.takeUnless { it.isNull("next_page") }?.optInt("next_page"),
            unreadCount = json.optInt("unread_count"),
        )
    }

    suspend fun messages(conversationUuid: String, sinceId: Long = 0, updatedSince: String? = null): MessageBatch {
        val url = "$baseUrl/conversations/$conversationUuid/messages".toHttpUrl().newBuilder()
            .apply {
                // A sinceId of 0 or less omits since_id, so the first fetch asks for the default
                // range.
                if (sinceId > 0) addQueryParameter("since_id", sinceId.toString())
                if (updatedSince != null) addQueryParameter("updated_since", updatedSince)
            }
            .build()
        val json = send(Request.Builder().url(url).get())
        return MessageBatch(
            messages = json.optJSONArray("data").objects().map(ChatMessage::fromJson),
            updates = json.optJSONArray("updates").objects().map(ChatMessage::fromJson),
            lastMessageId = json.optLong("last_message_id"),
            syncCursor = json.optStringOrNull("sync_cursor"),
        )
    }

    /** The latest Android build the server offers; asked without the session. */
    suspend fun appVersion(): JSONObject = send(get("/app-version"), authenticated = false)

    suspend fun markRead(conversationUuid: String) {
        // Uses the messages endpoint with since_id at Int.MAX_VALUE (2147483647) and throws the
        // returned batch away.
        messages(conversationUuid, sinceId = Int.MAX_VALUE.toLong())
    }

    suspend fun sendMessage(conversationUuid: String, body: String, files: List<PendingFile>): SendResult {
        // Plain text goes out as JSON; any file switches the request to a multipart form with each
        // file under attachments[].
        val request = if (files.isEmpty()) {
            Request.Builder().url("$baseUrl/conversations/$conversationUuid/messages")
                .post(JSONObject().put("body", body).toString().toRequestBody(jsonType))
        } else {
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("body", body)
            files.forEach { file ->
                multipart.addFormDataPart("attachments[]", file.name, file.uriBody(contentResolver))
            }
            Request.Builder().url("$baseUrl/conversations/$conversationUuid/messages").post(multipart.build())
        }
        val json = send(request)
        return SendResult(
            message = ChatMessage.fromJson(json.getJSONObject("data")),
            assignedTo = json.optStringOrNull("assigned_to"),
            outboundError = json.optStringOrNull("outbound_error"),
        )
    }

    suspend fun react(conversationUuid: String, messageUuid: String, reaction: String?): ChatMessage {
        // A null reaction is sent as explicit JSON null rather than being left out.
        val body = JSONObject().put("reaction", reaction ?: JSONObject.NULL)
        val json = send(post("/conversations/$conversationUuid/messages/$messageUuid/reaction", body))
        return ChatMessage.fromJson(json.getJSONObject("data"))
    }

    suspend fun take(conversationUuid: String): String? =
        send(post("/conversations/$conversationUuid/take", JSONObject())).optJSONObject("data")?.optStringOrNull("assigned_to")

    suspend fun updateStatus(conversationUuid: String, status: String): String {
        val request = Request.Builder().url("$baseUrl/conversations/$conversationUuid/status")
            .patch(JSONObject().put("status", status).toString().toRequestBody(jsonType))
        // Falls back to the requested status only when data is absent; if data lacks status,
        // optString yields an empty string.
        return send(request).optJSONObject("data")?.optString("status") ?: status
    }

    suspend fun details(conversationUuid: String): ConversationDetails =
        ConversationDetails.fromJson(send(get("/conversations/$conversationUuid/details")).getJSONObject("data"))

    suspend fun updateVisitor(conversationUuid: String, name: String?, email: String?, phone: String?) {
        // JSONObject.NULL keeps cleared fields in the body as explicit nulls instead of dropping
        // the keys.
        val body = JSONObject()
            .put("name", name ?: JSONObject.NULL)
            .put("email", email ?: JSONObject.NULL)
            .put("phone", phone ?: JSONObject.NULL)
        send(Request.Builder().url("$baseUrl/conversations/$conversationUuid/visitor").patch(body.toString().toRequestBody(jsonType)))
    }

    suspend fun downloadAttachment(attachment: Attachment, directory: File): File =
        withContext(Dispatchers.IO) {
            // Calls OkHttp directly rather than send, because the body is raw bytes, not JSON.
            val request = authorized(Request.Builder().url(attachmentUrl(attachment.uuid)).get()).build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw ApiException(response.code, "Download failed")
                directory.mkdirs()
                // Replace characters that are not allowed in file names
                val safeName = attachment.name.replace(Regex("""[\\/:*?"<>|]"""), "_")
                // The first 8 characters of the uuid keep same-named attachments apart, e.g.
                // "1234abcd-a_b_c.pdf".
                val file = File(directory, "${attachment.uuid.take(8)}-$safeName")
                response.body?.byteStream()?.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                file
            }
        }

    private fun get(path: String) = Request.Builder().url("$baseUrl$path").get()

    private fun post(path: String, body: JSONObject) =
        Request.Builder().url("$baseUrl$path").post(body.toString().toRequestBody(jsonType))

    private fun authorized(builder: Request.Builder): Request.Builder {
        val auth = authorizationHeader
        // Accept is always set; Authorization only when a token exists.
        builder.header("Accept", "application/json")
        if (auth != null) builder.header("Authorization", auth)
        return builder
    }

    private suspend fun send(builder: Request.Builder, authenticated: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            // Unauthenticated calls still ask for JSON so error bodies can be parsed.
            val request = if (authenticated) authorized(builder) else builder.header("Accept", "application/json")
            http.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so the error path still gets
                // its fallback message.
                val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                // Only authenticated calls report a 401; a failed login just throws.
                if (response.code == 401 && authenticated) onUnauthorized()
                if (!response.isSuccessful) throw ApiException(response.code, json.errorMessage(response.code))
                json
            }
        }

    private fun JSONObject.errorMessage(status: Int): String {
        val errors = optJSONObject("errors")
        // Takes the first key of errors and that key's first message, e.g.
        // {"errors":{"email":["Taken"]}} gives "Taken"; otherwise message, otherwise "Request
        // failed (500)".
        val firstError = errors?.keys()?.asSequence()?.firstOrNull()
            ?.let { errors.optJSONArray(it)?.optString(0) }
        return firstError ?: optStringOrNull("message") ?: "Request failed ($status)"
    }

    private fun PendingFile.uriBody(contentResolver: ContentResolver) = object : RequestBody() {
        // An unparseable mimeType yields a null content type.
        override fun contentType() = mimeType.toMediaTypeOrNull()
        override fun writeTo(sink: BufferedSink) {
            // The stream is opened on each writeTo call, so a resent request rereads the file; a
            // null stream fails the upload with an IOException.
            val input = contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $name")
            input.source().use { source -> sink.writeAll(source) }
        }
    }
}
