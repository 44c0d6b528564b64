// Stand-in for the team's chat backend (the "/api/mobile" HTTP API that ApiClient and AppUpdater call),
// for runs and tests only: an in-process HTTP server on a free loopback port with in-memory state
// seeded from stubs/seed.json (or the file named by the system property "cytabex.seed").
package io.cytabex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The release GET /app-version offers; the APK is served from GET /downloads/cytabex-<version>.apk. */
data class AppVersion(val versionCode: Int, val version: String, val notes: String?, val mandatory: Boolean)

class ChatBackend(private val seed: File = File(System.getProperty("cytabex.seed") ?: "stubs/seed.json")) {
    private class Agent(val name: String, val email: String, val password: String, val tenants: JSONArray)
    private class Att(val uuid: String, val name: String, val mime: String, val bytes: ByteArray)
    private class Msg(val id: Long, val type: String, val senderName: String, val body: String, val atts: List<Att>, val at: Instant, var rev: Long) {
        val uuid: String = UUID.nameUUIDFromBytes("message-$id".toByteArray()).toString()
        val reactions = mutableMapOf<String, String>() // agent email -> reaction type
    }
    private class Conv(val uuid: String, val number: Int, val json: JSONObject, val startedAt: Instant, val pageViews: JSONArray) {
        var visitorName = json.str("visitor")
        var email = json.str("email")
        var phone = json.str("phone")
        var status: String = json.optString("status", "open")
        var assignee = json.str("assignee") // agent email
        val messages = mutableListOf<Msg>()
        val lastRead = mutableMapOf<String, Long>() // agent email -> last read message id
        val finished get() = status == "resolved" || status == "closed"
        val displayName get() = visitorName ?: "Visitor #$number"
        val lastAt: Instant get() = messages.lastOrNull()?.at ?: startedAt
    }
    private class Reply(val status: Int, val type: String, val bytes: ByteArray)
    private class Fail(val status: Int, val json: JSONObject) : Exception(json.toString())

    private val lock = Any()
    private var server: HttpServer? = null
    private var base = ""
    private var agents = listOf<Agent>()
    private val convs = linkedMapOf<String, Conv>()
    private val tokens = mutableMapOf<String, String>() // bearer token -> agent email
    private val deviceTokens = linkedMapOf<String, String>() // push token -> agent email
    private val pushLog = mutableListOf<Map<String, String>>()
    private val files = mutableMapOf<String, Att>()
    private lateinit var version: AppVersion
    private var now = Instant.now()
    private var nextId = 1L
    private var nextFile = 1
    private var port = 0
    private var rev = 0L // change counter, handed out as sync_cursor

    /** Push data payloads, one per device push, as Firebase would deliver them. */
    val pushes: List<Map<String, String>> get() = synchronized(lock) { pushLog.toList() }
    /** Registered push tokens -> agent email. */
    val devices: Map<String, String> get() = synchronized(lock) { deviceTokens.toMap() }
    var appVersion: AppVersion
        get() = synchronized(lock) { version }
        set(value) = synchronized(lock) { version = value }

    init { reset() }

    fun start(): String = synchronized(lock) {
        server?.let { return base }
        // A restart after stop() takes the same port again, so a running app finds the server back.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "chat-backend").apply { isDaemon = true } }
        s.start()
        server = s
        port = s.address.port
        "http://127.0.0.1:$port".also { base = it }
    }

    fun stop() {
        val s = synchronized(lock) { server.also { server = null } } ?: return
        s.stop(0)
        (s.executor as ExecutorService).shutdownNow()
    }

    /** Reloads the seed: forgets tokens, devices, pushes, uploads and every change. */
    fun reset(): Unit = synchronized(lock) {
        val root = JSONObject(seed.readText())
        now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        nextId = 1; nextFile = 1; rev = 0
        listOf(convs, tokens, deviceTokens, files).forEach { it.clear() }
        pushLog.clear()
        agents = root.getJSONArray("agents").objects().map {
            Agent(it.getString("name"), it.getString("email"), it.getString("password"), it.optJSONArray("tenants") ?: JSONArray())
        }
        version = root.optJSONObject("app_version")?.let {
            AppVersion(it.getInt("version_code"), it.getString("version"), it.str("notes"), it.optBoolean("mandatory"))
        } ?: AppVersion(0, "", null, false)
        val seeded = root.optJSONArray("conversations").objects() + (root.optJSONObject("generated")?.let(::generate) ?: emptyList())
        seeded.forEachIndexed { index, json -> load(json, 1201 + index) }
    }

    /** Adds a message from the conversation's website visitor, as POST /dev/visitor-message does. */
    fun addVisitorMessage(conversationUuid: String, body: String) {
        synchronized(lock) { visitorMessage(requireNotNull(convs[conversationUuid]) { "Unknown conversation $conversationUuid" }, body) }
    }

    /** Server-side view of one conversation: details keys plus uuid, status, assigned_to, assignee_email, messages. */
    fun conversation(uuid: String): JSONObject? = synchronized(lock) {
        convs[uuid]?.let { c ->
            detailsJson(c, "uuid" to c.uuid, "status" to c.status, "assigned_to" to nameOf(c.assignee), "assignee_email" to c.assignee,
                "messages" to JSONArray(c.messages.map { msgJson(it, null) }))
        }
    }

    private fun generate(g: JSONObject): List<JSONObject> {
        val first = g.getJSONArray("first"); val last = g.getJSONArray("last"); val topics = g.getJSONArray("topics")
        val brands = g.getJSONArray("brands"); val channels = g.getJSONArray("channels")
        return (1..g.getInt("count")).map { i ->
            val name = "${first.getString(i % first.length())} ${last.getString(i / first.length() % last.length())}"
            val status = if (i % 5 == 0) "resolved" else if (i % 7 == 0) "closed" else "open"
            val assignee = agents.getOrNull(i % 4)?.email
            val ago = 30 + i * 67
            val channel = channels.getJSONArray(i % channels.length())
            val labels = JSONArray(listOfNotNull("Urgent:red".takeIf { i % 9 == 0 }, "Returning:teal".takeIf { i % 11 == 0 })
                .map { obj("name" to it.substringBefore(':'), "color" to it.substringAfter(':')) })
            val question = obj("sender" to "visitor", "ago" to ago + 8, "body" to "Hi, I have a question about ${topics.getString(i % topics.length())}.")
            val second = if (status == "open" && i % 4 == 1) obj("sender" to "visitor", "ago" to ago, "body" to "Is anyone there?")
                else obj("sender" to (assignee ?: "ai_agent"), "ago" to ago, "body" to "Thanks, ${name.substringBefore(' ')}! Let me look into that.")
            obj("uuid" to "b2000000-0000-4000-8000-%012d".format(i), "visitor" to name, "brand" to brands.getString(i % brands.length()),
                "channel" to channel.getString(0), "channel_label" to channel.getString(1), "status" to status, "assignee" to assignee,
                "labels" to labels, "rating" to (if (status != "open" && i % 2 == 0) 1 + i % 5 else null),
                "unread" to (if (i % 5 == 3 || i % 9 == 2) obj(agents[0].email to 2) else null), "messages" to JSONArray(listOf(question, second)))
        }
    }

    private fun load(json: JSONObject, number: Int) {
        val msgs = json.optJSONArray("messages").objects()
        val started = ago(json.optLong("started", msgs.firstOrNull()?.optLong("ago") ?: 0))
        val views = JSONArray(json.optJSONArray("page_views").objects().map {
            obj("url" to it.getString("url"), "page_title" to it.str("title"), "viewed_at_display" to DISPLAY.format(ago(it.optLong("ago"))))
        })
        val c = Conv(json.getString("uuid"), number, json, started, views)
        for (m in msgs) {
            val atts = m.optJSONArray("attachments").objects().map {
                val bytes = it.str("base64")?.let(Base64.getDecoder()::decode) ?: it.optString("text").toByteArray()
                attachment(it.getString("name"), it.optString("mime", "application/octet-stream"), bytes)
            }
            val msg = add(c, m.getString("sender"), atts, m.optString("body"), ago(m.optLong("ago")))
            m.optJSONObject("reactions")?.let { r -> r.keys().forEach { msg.reactions[it] = r.getString(it) } }
        }
        val unread = json.optJSONObject("unread") ?: JSONObject()
        for (a in agents) c.lastRead[a.email] = c.messages.getOrNull(c.messages.size - 1 - unread.optInt(a.email))?.id ?: 0
        convs[c.uuid] = c
    }

    /** sender: "visitor", "ai_agent", "system" or an agent's email. */
    private fun add(c: Conv, sender: String, atts: List<Att>, body: String, at: Instant = Instant.now()): Msg {
        val agent = agents.firstOrNull { it.email == sender }
        val type = if (agent != null) "agent" else sender
        val name = agent?.name ?: when (sender) { "visitor" -> c.displayName; "ai_agent" -> "AI Assistant"; else -> "System" }
        return Msg(nextId++, type, name, body, atts, at.truncatedTo(ChronoUnit.SECONDS), ++rev).also { c.messages += it }
    }

    private fun ago(minutes: Long): Instant = now.minus(minutes, ChronoUnit.MINUTES)

    private fun attachment(name: String, mime: String, bytes: ByteArray) =
        Att(UUID.nameUUIDFromBytes("attachment-${nextFile++}".toByteArray()).toString(), name, mime, bytes).also { files[it.uuid] = it }

    private fun visitorMessage(c: Conv, body: String): Msg {
        if (c.finished) c.status = "open"
        val m = add(c, "visitor", emptyList(), body)
        val targets = deviceTokens.filterValues { c.assignee == null || it == c.assignee }
        repeat(targets.size) { pushLog += mapOf("conversation_uuid" to c.uuid, "contact_name" to c.displayName, "brand_name" to c.json.optString("brand"), "body" to body) }
        return m
    }

    private fun unreadCount(c: Conv, email: String) = c.messages.count { it.type == "visitor" && it.id > (c.lastRead[email] ?: 0) }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes()
            synchronized(lock) { route(ex, raw) }
        } catch (e: Exception) {
            if (e is Fail) json(e.status, e.json) else json(500, message(e.toString()))
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
        } catch (_: Exception) { // the client went away
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, raw: ByteArray): Reply {
        val method = ex.requestMethod.uppercase()
        val seg = ex.requestURI.rawPath.removePrefix("/api/mobile").trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val body by lazy {
            if (raw.isEmpty()) JSONObject()
            else try { JSONObject(String(raw, Charsets.UTF_8)) } catch (e: JSONException) { throw Fail(400, message("Malformed JSON.")) }
        }
        var v = listOf<String>()
        fun on(m: String, pattern: String): Boolean {
            val p = pattern.split('/')
            if (m != method || p.size != seg.size || p.indices.any { p[it] != "*" && p[it] != seg[it] }) return false
            v = p.indices.filter { p[it] == "*" }.map { seg[it] }
            return true
        }
        fun conv() = convs[v[0]] ?: throw notFound()

        when {
            on("POST", "login") -> return login(body)
            on("GET", "app-version") -> return ok(obj("version_code" to version.versionCode, "version" to version.version,
                "url" to "$base/api/mobile/downloads/${apkName()}", "notes" to version.notes, "mandatory" to version.mandatory))
            on("GET", "downloads/*") -> return if (v[0] == apkName()) Reply(200, "application/vnd.android.package-archive", apk())
                else throw notFound()
            on("POST", "dev/visitor-message") -> {
                v = listOf(body.str("conversation_uuid").orEmpty())
                return ok(obj("data" to msgJson(visitorMessage(conv(), body.str("body").orEmpty()), null)))
            }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val me = tokens[token]?.let { email -> agents.first { it.email == email } } ?: throw Fail(401, message("Unauthenticated."))
        return when {
            on("GET", "me") -> ok(obj("user" to userJson(me)))
            on("POST", "logout") -> {
                tokens.remove(token)
                body.str("push_token")?.let { deviceTokens.remove(it) }
                ok(message("Logged out."))
            }
            on("POST", "push-devices") -> {
                val push = body.str("token")?.takeIf { it.isNotBlank() } ?: throw Fail(422, errors("token", "The token field is required."))
                deviceTokens[push] = me.email
                ok(message("Device registered."))
            }
            on("POST", "push-test") -> {
                val mine = deviceTokens.count { it.value == me.email }
                repeat(mine) { pushLog += mapOf("title" to "Test notification", "body" to "Push notifications are working.") }
                ok(obj("message" to if (mine > 0) "Test notification sent" else "No registered devices", "attempted_devices" to mine, "successful_devices" to mine))
            }
            on("GET", "conversations") -> list(me, q)
            on("GET", "conversations/*/messages") -> {
                val c = conv()
                val since = q["since_id"]?.toLongOrNull() ?: 0
                val cursor = q["updated_since"]?.toLongOrNull()
                val lastId = c.messages.maxOfOrNull { it.id } ?: 0
                c.lastRead[me.email] = lastId
                ok(obj("data" to JSONArray(c.messages.filter { it.id > since }.map { msgJson(it, me.email) }),
                    "updates" to JSONArray(c.messages.filter { cursor != null && it.id <= since && it.rev > cursor }.map { msgJson(it, me.email) }),
                    "last_message_id" to lastId, "sync_cursor" to rev.toString()))
            }
            on("POST", "conversations/*/messages") -> {
                val c = conv()
                val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
                val (text, atts) = if (type.startsWith("multipart/form-data", true)) multipart(raw, type)
                    else body.str("body").orEmpty() to emptyList()
                if (text.isBlank() && atts.isEmpty()) throw Fail(422, errors("body", "The message cannot be empty."))
                if (c.assignee == null) c.assignee = me.email
                val m = add(c, me.email, atts, text.trim())
                c.lastRead[me.email] = m.id
                ok(obj("data" to msgJson(m, me.email), "assigned_to" to nameOf(c.assignee), "outbound_error" to null))
            }
            on("POST", "conversations/*/messages/*/reaction") -> {
                val m = conv().messages.firstOrNull { it.uuid == v[1] } ?: throw notFound()
                val type = body.str("reaction")
                if (type != null && REACTIONS.none { it.first == type }) throw invalid("reaction")
                if (type == null) m.reactions.remove(me.email) else m.reactions[me.email] = type
                m.rev = ++rev
                ok(obj("data" to msgJson(m, me.email)))
            }
            on("POST", "conversations/*/take") -> {
                conv().assignee = me.email
                ok(obj("data" to obj("assigned_to" to me.name)))
            }
            on("PATCH", "conversations/*/status") -> {
                val c = conv()
                val status = body.str("status")
                if (status !in listOf("open", "resolved", "closed")) throw invalid("status")
                c.status = status.orEmpty()
                ok(obj("data" to obj("status" to status)))
            }
            on("GET", "conversations/*/details") -> ok(obj("data" to detailsJson(conv())))
            on("PATCH", "conversations/*/visitor") -> {
                val c = conv()
                fun field(key: String) = body.str(key)?.trim()?.takeIf { it.isNotEmpty() }
                val email = field("email")
                if (email != null && !EMAIL.matches(email)) throw Fail(422, errors("email", "The email must be a valid email address."))
                if (body.has("name")) c.visitorName = field("name")
                if (body.has("email")) c.email = email
                if (body.has("phone")) c.phone = field("phone")
                ok(obj("data" to detailsJson(c)))
            }
            on("GET", "attachments/*") -> files[v[0]]?.let { Reply(200, it.mime, it.bytes) } ?: throw notFound()
            else -> throw notFound()
        }
    }

    private fun login(body: JSONObject): Reply {
        val agent = agents.firstOrNull { it.email.equals(body.str("email")?.trim(), true) && it.password == body.str("password") }
            ?: throw Fail(422, errors("email", "These credentials do not match our records."))
        val token = UUID.randomUUID().toString()
        tokens[token] = agent.email
        return ok(obj("token" to token, "user" to userJson(agent)))
    }

    private fun list(me: Agent, q: Map<String, String>): Reply {
        val box = q["box"] ?: "active"
        if (box != "active" && box != "finished") throw invalid("box")
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val search = q["search"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val rows = convs.values.filter { it.finished == (box == "finished") }
            .filter {
                when (q["assignment"] ?: "all") {
                    "all" -> true
                    "mine" -> it.assignee == me.email
                    "unassigned" -> it.assignee == null
                    "unread" -> unreadCount(it, me.email) > 0
                    else -> throw invalid("assignment")
                }
            }
            .filter { c -> search == null || search in c.displayName.lowercase() || c.messages.any { search in it.body.lowercase() } }
            .sortedWith(compareByDescending<Conv> { it.lastAt }.thenByDescending { it.messages.lastOrNull()?.id ?: 0 })
        val from = (page - 1) * limit
        return ok(obj("conversations" to JSONArray(rows.drop(from).take(limit).map { summaryJson(it, me.email) }),
            "pagination" to obj("next_page" to (page + 1).takeIf { from + limit < rows.size }),
            "unread_count" to convs.values.count { !it.finished && unreadCount(it, me.email) > 0 }))
    }

    /** Parses multipart/form-data: the "body" field and "attachments[]" files. */
    private fun multipart(raw: ByteArray, contentType: String): Pair<String, List<Att>> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw Fail(400, message("Missing multipart boundary."))
        var text = ""
        val atts = mutableListOf<Att>()
        // ISO-8859-1 maps bytes 1:1 to chars, so file contents survive the round trip.
        for (part in ("\r\n" + String(raw, Charsets.ISO_8859_1)).split("\r\n--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val split = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val headers = String(part.substring(0, split).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8).lines().map { it.trim() }
            val disposition = headers.firstOrNull { it.startsWith("content-disposition:", true) }.orEmpty()
            fun param(key: String) = Regex(";\\s*$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val name = param("name")
            val filename = param("filename")
            val mime = headers.firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(':')?.trim()
            val bytes = part.substring(split + 4).toByteArray(Charsets.ISO_8859_1)
            if (name == "body" && filename == null) text = String(bytes, Charsets.UTF_8)
            if (name == "attachments[]" && filename != null) atts += attachment(filename, mime ?: "application/octet-stream", bytes)
        }
        return text to atts
    }

    /** A JSON object from pairs; a null value is written as JSON null. */
    private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) }

    private fun userJson(a: Agent) = obj("name" to a.name, "email" to a.email, "avatar_url" to null, "tenants" to a.tenants)

    private fun nameOf(email: String?) = agents.firstOrNull { it.email == email }?.name

    private fun summaryJson(c: Conv, me: String): JSONObject {
        val last = c.messages.lastOrNull()
        val lastTeam = c.messages.indexOfLast { it.type == "agent" || it.type == "ai_agent" }
        val waiting = c.messages.drop(lastTeam + 1).firstOrNull { it.type == "visitor" }
        val unread = unreadCount(c, me)
        return obj("uuid" to c.uuid, "visitor_name" to c.displayName, "brand_name" to c.json.optString("brand"),
            "channel" to c.json.optString("channel", "web"), "channel_label" to c.json.optString("channel_label"),
            "last_message" to last?.body?.ifBlank { last.atts.firstOrNull()?.name }, "last_message_at" to last?.at?.let(ISO::format),
            "latest_sender_type" to last?.type, "status" to c.status, "unread" to (unread > 0), "unread_count" to unread,
            "assigned_to" to nameOf(c.assignee), "waiting_since" to waiting?.at?.let(ISO::format),
            "labels" to (c.json.optJSONArray("labels") ?: JSONArray()), "rating" to c.json.opt("rating"), "rating_submitted" to !c.json.isNull("rating"))
    }

    private fun msgJson(m: Msg, me: String?) = obj("id" to m.id, "uuid" to m.uuid, "sender_type" to m.type, "sender_name" to m.senderName,
        "body" to m.body, "created_at" to ISO.format(m.at),
        "attachments" to JSONArray(m.atts.map {
            obj("uuid" to it.uuid, "original_name" to it.name, "mime_type" to it.mime, "size_label" to sizeLabel(it.bytes.size), "is_image" to it.mime.startsWith("image/"))
        }),
        "reactions" to JSONArray(REACTIONS.mapNotNull { (type, emoji) ->
            val count = m.reactions.values.count { it == type }
            if (count == 0) null else obj("type" to type, "emoji" to emoji, "count" to count, "reacted_by_me" to (m.reactions[me] == type))
        }))

    private fun detailsJson(c: Conv, vararg extra: Pair<String, Any?>) = obj(
        "contact" to obj("name" to c.displayName, "visitor_name" to c.visitorName, "email" to c.email, "phone" to c.phone,
            "channel" to c.json.optString("channel_label", "Web"), "identifier" to c.json.str("identifier"), "editable" to true),
        "brand" to c.json.str("brand"), "website" to c.json.str("website"), "started_at" to DISPLAY.format(c.startedAt),
        "technical" to (c.json.optJSONObject("technical") ?: JSONObject()), "page_views" to c.pageViews, *extra)

    private fun apkName() = "cytabex-${version.version}.apk"

    /** 200 KB of deterministic bytes standing in for the release APK. */
    private fun apk() = ByteArray(200 * 1024) { (it * 31 + it / 251 + version.versionCode).toByte() }

    private fun ok(json: JSONObject) = json(200, json)
    private fun notFound() = Fail(404, message("Not found."))
    private fun invalid(field: String) = Fail(422, errors(field, "The selected $field is invalid."))
    private fun json(status: Int, json: JSONObject) = Reply(status, "application/json", json.toString().toByteArray())
    private fun message(text: String) = obj("message" to text)
    private fun errors(field: String, text: String) = obj("errors" to obj(field to JSONArray(listOf(text))))

    private companion object {
        val REACTIONS = listOf("like" to "👍", "heart" to "❤️", "laugh" to "😂", "surprised" to "😮", "sad" to "😢", "angry" to "😠")
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC)
        val DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH).withZone(ZoneOffset.UTC)

        fun sizeLabel(n: Int) =
            if (n < 1024) "$n B" else if (n < 1048576) "%.1f KB".format(Locale.ROOT, n / 1024.0) else "%.1f MB".format(Locale.ROOT, n / 1048576.0)

        /** Android's optString turns a JSON null into "null"; this treats null and absent as null. */
        fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
        fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    }
}
