/*
 * Stand-in for the messenger server, which can't be had here: a small in-memory server on the
 * JDK's HTTP server, bound to 127.0.0.1 on a free port, answering every route MessengerApi calls
 * with the wire types of data/remote. Errors are {"error": code} with the status mapError reads.
 */
package dev.quavivia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.quavivia.chat.data.remote.AttachmentUploadResponse
import dev.quavivia.chat.data.remote.AuthResponse
import dev.quavivia.chat.data.remote.ConversationDto
import dev.quavivia.chat.data.remote.EventsResponse
import dev.quavivia.chat.data.remote.FeedEvent
import dev.quavivia.chat.data.remote.MessageDto
import dev.quavivia.chat.data.remote.MessagesResponse
import dev.quavivia.chat.data.remote.OpenConversationResponse
import dev.quavivia.chat.data.remote.PeerDto
import dev.quavivia.chat.data.remote.ReactionDto
import dev.quavivia.chat.data.remote.SendMessageResponse
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Serves every request under a lock on the server object, and start must run before url is read.
 * handle turns the bytes from route into a 200, or a thrown Fail into its status and an error
 * body. route answers ping, register, login and recover first, and only then requires a bearer
 * token that maps to a user. Each sent, deleted or reacted message adds one feed event for each of
 * the conversation's two users, with a cursor equal to its 1-based place in the list, which
 * /v1/events filters by after. A client id sets the message id, so a repeated send returns the
 * stored message instead of a new one.
 */
class StandInServer {
    class User(val id: String, val username: String, var displayName: String, var secret: String, var code: String) {
        var bio = ""
        var showPresence = true
        var identityKey: String? = null
        var backup: String? = null
        var seenAt = 0L
    }

    class Message(
        val id: String, val conversationId: String, val senderId: String, val body: String, val enc: Int,
        val createdAt: Long, val attachmentId: String?, val attachmentSize: Long?,
    ) {
        var readAt: Long? = null
        var changedAt = createdAt
        val reactions = linkedMapOf<String, Pair<String, Int>>()
    }

    class Conversation(val id: String, val a: String, val b: String) {
        val muted = mutableSetOf<String>()
        val hiddenAt = mutableMapOf<String, Long>()
        val keys = mutableMapOf<String, String>()
        val attachments = mutableMapOf<String, ByteArray>()
        fun other(userId: String) = if (a == userId) b else a
    }

    private class Fail(val status: Int, val code: String) : Exception(code)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()
    val users = mutableMapOf<String, User>()
    val tokens = mutableMapOf<String, String>()
    val conversations = mutableMapOf<String, Conversation>()
    val messages = linkedMapOf<String, Message>()
    val blocks = mutableSetOf<Pair<String, String>>()
    val reports = mutableListOf<Triple<String, String, String>>()
    private val events = mutableListOf<Pair<String, FeedEvent>>()
    private var clock = 0L
    private lateinit var http: HttpServer

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): StandInServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    fun userByName(username: String): User? = users.values.firstOrNull { it.username == username }

    /** A strictly increasing clock, so "since" never skips a message made in the same millisecond. */
    private fun now(): Long { clock = maxOf(System.currentTimeMillis(), clock + 1); return clock }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex)
        } catch (f: Fail) {
            f.status to buildJsonObject { put("error", f.code) }.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", if (body.isNotEmpty() && body[0] == '{'.code.toByte()) "application/json" else "application/octet-stream")
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    private fun <T> out(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value).toByteArray()
    private fun ok() = "{\"ok\":true}".toByteArray()

    private fun route(ex: HttpExchange): ByteArray {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        // Attachment uploads carry raw bytes, not JSON.
        val req = runCatching { json.parseToJsonElement(String(raw)) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
        fun str(k: String): String? = (req[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
        if (path.size < 2 || path[0] != "v1") throw Fail(404, "not_found")
        val p = path.drop(1)
        when {
            p == listOf("ping") -> return ok()
            p == listOf("register") && method == "POST" -> {
                val name = str("username").orEmpty()
                if (name.length < 3) throw Fail(400, "invalid")
                if (userByName(name) != null) throw Fail(409, "username_taken")
                val secret = str("deviceSecret").orEmpty()
                if (secret.length < 32) throw Fail(400, "weak_secret")
                val user = User(UUID.randomUUID().toString(), name, str("displayName").orEmpty().ifBlank { name }, secret, newCode())
                users[user.id] = user
                return out(AuthResponse.serializer(), AuthResponse(user.id, issue(user), name, user.code))
            }
            p == listOf("login") && method == "POST" -> {
                val user = userByName(str("username").orEmpty())?.takeIf { it.secret == str("deviceSecret") }
                    ?: throw Fail(401, "unauthorized")
                return out(AuthResponse.serializer(), AuthResponse(user.id, issue(user), user.username))
            }
            p == listOf("recover") && method == "POST" -> {
                val user = userByName(str("username").orEmpty())?.takeIf { it.code == str("recoveryCode") }
                    ?: throw Fail(401, "unauthorized")
                user.secret = str("deviceSecret").orEmpty()
                user.code = newCode()
                tokens.values.removeAll { it == user.id }
                return out(AuthResponse.serializer(), AuthResponse(user.id, issue(user), user.username, user.code))
            }
        }
        val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        val me = users[tokens[token]] ?: throw Fail(401, "unauthorized")
        me.seenAt = System.currentTimeMillis()
        when {
            p == listOf("me") && method == "GET" -> return out(PeerDto.serializer(), peer(me))
            p == listOf("me") && method == "PATCH" -> {
                str("displayName")?.let { me.displayName = it }
                str("bio")?.let { me.bio = it }
                (req["showPresence"] as? JsonPrimitive)?.booleanOrNull?.let { me.showPresence = it }
                return ok()
            }
            p.size == 2 && p[0] == "users" -> return out(PeerDto.serializer(), peer(userByName(p[1]) ?: throw Fail(404, "not_found")))
            p == listOf("me", "keys") -> {
                me.identityKey = str("identityPublicKey")
                return buildJsonObject { put("identityPublicKey", me.identityKey); put("keyVersion", 1) }.toString().toByteArray()
            }
            p == listOf("me", "backup") && method == "GET" ->
                return buildJsonObject { put("encryptedBackup", me.backup ?: throw Fail(404, "not_found")) }.toString().toByteArray()
            p == listOf("me", "backup") -> { me.backup = str("encryptedBackup"); return ok() }
            p == listOf("conversations") && method == "GET" -> {
                val list = conversations.values.filter { it.a == me.id || it.b == me.id }.mapNotNull { c ->
                    val msgs = messages.values.filter { it.conversationId == c.id }
                    val last = msgs.lastOrNull()
                    val lastAt = last?.createdAt ?: 0L
                    if ((c.hiddenAt[me.id] ?: -1L) >= lastAt) return@mapNotNull null
                    ConversationDto(
                        c.id, peer(users.getValue(c.other(me.id))), last?.body.orEmpty(), lastAt, last?.enc ?: 0,
                        msgs.count { it.senderId != me.id && it.readAt == null }, me.id in c.muted,
                    )
                }.sortedByDescending { it.lastAt }
                return ("{\"conversations\":" + json.encodeToString(ListSerializer(ConversationDto.serializer()), list) + "}").toByteArray()
            }
            p == listOf("conversations") && method == "POST" -> {
                val other = userByName(str("username").orEmpty()) ?: throw Fail(404, "not_found")
                if (other.id == me.id) throw Fail(400, "self")
                val c = conversations.values.firstOrNull { setOf(it.a, it.b) == setOf(me.id, other.id) }
                    ?: Conversation(UUID.randomUUID().toString(), me.id, other.id).also { conversations[it.id] = it }
                c.hiddenAt.remove(me.id)
                return out(OpenConversationResponse.serializer(), OpenConversationResponse(c.id, peer(other)))
            }
            p.size >= 2 && p[0] == "conversations" -> return conversationRoute(method, p, query, raw, req, me)
            p.size >= 2 && p[0] == "messages" -> {
                val m = messages[p[1]]?.takeIf { member(it.conversationId, me) } ?: throw Fail(404, "not_found")
                if (p.size == 3 && p[2] == "reactions") {
                    val emoji = str("emoji")
                    if (emoji == null) m.reactions.remove(me.id) else m.reactions[me.id] = emoji to ((req["enc"] as? JsonPrimitive)?.intOrNull ?: 0)
                    m.changedAt = now()
                    event(m, "reaction")
                    return ok()
                }
                if (method == "DELETE") {
                    if (m.senderId != me.id) throw Fail(403, "forbidden")
                    messages.remove(m.id)
                    event(m, "delete")
                    return ok()
                }
                return buildJsonObject { put("message", json.encodeToJsonElement(MessageDto.serializer(), dto(m))) }.toString().toByteArray()
            }
            p == listOf("blocks") && method == "POST" -> { blocks += me.id to str("userId").orEmpty(); return ok() }
            p.size == 2 && p[0] == "blocks" && method == "DELETE" -> { blocks -= me.id to p[1]; return ok() }
            p == listOf("reports") -> { reports += Triple(me.id, str("userId").orEmpty(), str("reason").orEmpty()); return ok() }
            p == listOf("events") -> {
                val after = query["after"]?.toLongOrNull() ?: 0L
                val mine = events.filter { it.first == me.id && it.second.cursor > after }.map { it.second }
                return out(EventsResponse.serializer(), EventsResponse(mine, mine.lastOrNull()?.cursor ?: after))
            }
        }
        throw Fail(404, "not_found")
    }

    private fun conversationRoute(
        method: String, p: List<String>, query: Map<String, String>, raw: ByteArray, req: JsonObject, me: User,
    ): ByteArray {
        val c = conversations[p[1]]?.takeIf { member(it.id, me) } ?: throw Fail(404, "not_found")
        fun field(k: String): JsonElement? = req[k]?.takeIf { it !is JsonNull }
        when (p.getOrNull(2)) {
            "messages" -> if (method == "GET") {
                val since = query["since"]?.toLongOrNull() ?: 0L
                val limit = query["limit"]?.toIntOrNull() ?: 50
                val list = messages.values.filter { it.conversationId == c.id && (it.createdAt > since || it.changedAt > since) }.take(limit)
                return out(MessagesResponse.serializer(), MessagesResponse(list.map(::dto), peer(users.getValue(c.other(me.id)))))
            } else {
                val body = field("body")?.jsonPrimitive?.content.orEmpty()
                val clientId = field("clientId")?.jsonPrimitive?.content.orEmpty()
                messages.values.firstOrNull { it.conversationId == c.id && it.senderId == me.id && it.id == "$clientId@${c.id}" }
                    ?.let { return out(SendMessageResponse.serializer(), SendMessageResponse(dto(it), true)) }
                if (body.isBlank()) throw Fail(400, "empty")
                if (body.length > 64_000) throw Fail(400, "too_long")
                if ((me.id to c.other(me.id)) in blocks || (c.other(me.id) to me.id) in blocks) throw Fail(403, "blocked")
                val attachmentId = field("attachmentId")?.jsonPrimitive?.content
                val m = Message(
                    "$clientId@${c.id}".takeIf { clientId.isNotBlank() } ?: UUID.randomUUID().toString(), c.id, me.id, body,
                    field("enc")?.jsonPrimitive?.intOrNull ?: 0, now(), attachmentId, attachmentId?.let { c.attachments[it]?.size?.toLong() },
                )
                messages[m.id] = m
                c.hiddenAt.clear()
                event(m, "message")
                return out(SendMessageResponse.serializer(), SendMessageResponse(dto(m), false))
            }
            "read" -> {
                val t = now()
                messages.values.filter { it.conversationId == c.id && it.senderId != me.id && it.readAt == null }
                    .forEach { it.readAt = t; it.changedAt = t }
                return "{\"unread\":0}".toByteArray()
            }
            "state" -> {
                field("muted")?.jsonPrimitive?.booleanOrNull?.let { if (it) c.muted += me.id else c.muted -= me.id }
                if (field("hidden")?.jsonPrimitive?.booleanOrNull == true) {
                    c.hiddenAt[me.id] = messages.values.filter { it.conversationId == c.id }.maxOfOrNull { it.createdAt } ?: 0L
                }
                return ok()
            }
            "keys" -> if (method == "GET") {
                val key = c.keys[me.id] ?: throw Fail(404, "not_found")
                return buildJsonObject { put("wrappedKey", key); put("keyVersion", 1) }.toString().toByteArray()
            } else {
                c.keys[me.id] = field("wrappedKey")?.jsonPrimitive?.content.orEmpty()
                return ok()
            }
            "attachments" -> if (method == "POST") {
                val id = UUID.randomUUID().toString()
                c.attachments[id] = raw
                return out(AttachmentUploadResponse.serializer(), AttachmentUploadResponse(id, raw.size.toLong()))
            } else {
                return c.attachments[p.getOrNull(3)] ?: throw Fail(404, "not_found")
            }
        }
        throw Fail(404, "not_found")
    }

    private fun member(conversationId: String, me: User) = conversations[conversationId]?.let { it.a == me.id || it.b == me.id } == true

    private fun issue(user: User) = UUID.randomUUID().toString().also { tokens[it] = user.id }

    private fun newCode() = (1..5).joinToString("-") { (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") }

    private fun peer(u: User) = PeerDto(
        u.id, u.username, u.displayName, u.bio, false,
        u.showPresence && System.currentTimeMillis() - u.seenAt < 60_000, u.identityKey,
    )

    private fun dto(m: Message) = MessageDto(
        m.id, m.senderId, m.body, m.createdAt, m.readAt,
        m.reactions.map { (user, r) -> ReactionDto(user, r.first, r.second) }, m.enc, m.attachmentId, m.attachmentSize,
    )

    private fun event(m: Message, type: String) {
        val c = conversations.getValue(m.conversationId)
        listOf(c.a, c.b).forEach { events += it to FeedEvent(type, events.size + 1L, c.id, m.id) }
    }
}
