/*
 * Implements MessengerGateway as blocking OkHttp calls moved onto the IO dispatcher, with bodies
 * encoded and decoded by the injected Json. Most endpoints build a URL from the current baseUrl
 * and a path, wrap an encoded request in a Request, and pass it to call. call adds the bearer
 * token, turns an IOException into AppError.Offline and turns a non-2xx reply into an AppError
 * through mapError. uploadAttachment, downloadAttachment and events repeat that pipeline inline so
 * they can stream bodies or use the longer-timeout feedClient. getBackup, getConversationKey and
 * message return null on NotFound and rethrow every other MessengerException.
 */
package dev.quavivia.chat.data.remote

import dev.quavivia.chat.core.AppError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * Client for the messenger server's HTTP API.
 *
 * It is bound to an instance URL at construction; request bodies and responses are built from the
 * serializable wire types.
 */
class MessengerApi(
    private val client: OkHttpClient,
    private val json: Json,
    baseUrl: String,
) : MessengerGateway {

    @Volatile var baseUrl: String = baseUrl.trimEnd('/')
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * toHttpUrl throws IllegalArgumentException on a malformed base, and that happens before
     * call's try block. Query values go through addQueryParameter, which encodes them, while path
     * text is joined exactly as it is given.
     */
    private fun url(path: String, params: Map<String, String> = emptyMap()): HttpUrl {
        val builder = "$baseUrl$path".toHttpUrl().newBuilder()
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build()
    }

    /** Runs the request off the main thread and returns the body, or throws a [MessengerException]. */
    private suspend fun call(request: Request, token: String? = null): String = withContext(Dispatchers.IO) {
        // Without a token the request is sent unchanged; register, login, recover and ping call it
        // this way.
        val authed = if (token != null) {
            request.newBuilder().header("authorization", "Bearer $token").build()
        } else {
            request
        }
        // execute blocks until the reply arrives, which is why call runs inside
        // withContext(Dispatchers.IO). Timeouts are IOExceptions too, so they also come out as
        // Offline.
        val response = try { client.newCall(authed).execute() }
        catch (e: IOException) { throw MessengerException(AppError.Offline, message = e.message ?: "offline") }
        response.use { resp ->
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // If the error body is not JSON or lacks the field, serverError falls back to "",
                // and mapError then decides from the status alone.
                val serverError = runCatching { json.decodeFromString(ErrorResponse.serializer(), body).error }.getOrDefault("")
                throw MessengerException(mapError(resp.code, serverError), 0, serverError)
            }
            body
        }
    }

    /** Maps an HTTP status and the server's error code to an [AppError]. */
    private fun mapError(status: Int, code: String): AppError = when {
        status == 401 -> AppError.Unauthorized
        status == 404 -> AppError.NotFound
        status == 429 -> AppError.SlowDown
        status == 507 || code == "attachment_storage_full" -> AppError.AttachmentStorageFull
        code == "username_taken" -> AppError.UsernameTaken
        code == "blocked" -> AppError.Blocked
        code == "too_long" -> AppError.TooLong
        code == "empty" -> AppError.EmptyMessage
        code == "self" -> AppError.Self
        code == "weak_secret" -> AppError.WeakSecret
        status in 500..599 -> AppError.Server
        else -> AppError.Rejected
    }

    /**
     * Only the body and URL are set here; call adds the authorization header when a token is
     * passed.
     */
    private fun post(path: String, payload: String): Request =
        Request.Builder().url(url(path)).post(payload.toRequestBody(jsonMedia)).build()

    private fun put(path: String, payload: String): Request =
        Request.Builder().url(url(path)).put(payload.toRequestBody(jsonMedia)).build()

    /** The long-poll feed gets its own client with longer timeouts. */
    private val feedClient: OkHttpClient by lazy {
        // newBuilder keeps the base client's settings and changes only the timeouts. A long-poll
        // wait has to finish inside the 35-second read timeout, or the call fails as Offline. lazy
        // means this client is first built on the first events call.
        client.newBuilder()
            .readTimeout(35, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Any 2xx reply with a non-blank body gives true. A failure throws through call instead of
     * returning false.
     */
    suspend fun ping(): Boolean {
        val request = Request.Builder().url(url("/v1/ping")).get().build()
        return call(request).isNotBlank()
    }

    // ── auth ───────────────────────────────────────────────────────────
    override suspend fun register(username: String, displayName: String, deviceSecret: String): AuthResponse =
        json.decodeFromString(AuthResponse.serializer(), call(post("/v1/register",
            json.encodeToString(RegisterRequest.serializer(), RegisterRequest(username, displayName, deviceSecret)))))

    /**
     * register, login and recover send no token. Each encodes its request, posts it, and decodes
     * AuthResponse from the reply.
     */
    override suspend fun login(username: String, deviceSecret: String): AuthResponse =
        json.decodeFromString(AuthResponse.serializer(), call(post("/v1/login",
            json.encodeToString(LoginRequest.serializer(), LoginRequest(username, deviceSecret)))))

    override suspend fun recover(username: String, recoveryCode: String, deviceSecret: String): AuthResponse =
        json.decodeFromString(AuthResponse.serializer(), call(post("/v1/recover",
            json.encodeToString(RecoverRequest.serializer(), RecoverRequest(username, recoveryCode, deviceSecret)))))

    /**
     * Fetches the caller's own profile with a token-authenticated GET.
     */
    override suspend fun me(token: String): PeerDto {
        val request = Request.Builder().url(url("/v1/me")).get().build()
        return json.decodeFromString(PeerDto.serializer(), call(request, token))
    }

    /**
     * Sends the patch as a PATCH. The reply body is ignored, so only errors reach the caller.
     */
    override suspend fun updateMe(token: String, patch: ProfilePatch) {
        val request = Request.Builder().url(url("/v1/me"))
            .patch(json.encodeToString(ProfilePatch.serializer(), patch).toRequestBody(jsonMedia)).build()
        call(request, token)
    }

    // ── contacts ───────────────────────────────────────────────────────
    override suspend fun findUser(token: String, username: String): PeerDto {
        // A missing user comes back as a MessengerException with NotFound, not as null.
        val request = Request.Builder().url(url("/v1/users").newBuilder().addPathSegment(username).build()).get().build()
        return json.decodeFromString(PeerDto.serializer(), call(request, token))
    }

    // ── conversations ──────────────────────────────────────────────────
    override suspend fun conversations(token: String): List<ConversationDto> {
        val request = Request.Builder().url(url("/v1/conversations")).get().build()
        // The list is taken out of the ConversationsResponse wrapper.
        return json.decodeFromString(ConversationsResponse.serializer(), call(request, token)).conversations
    }

    override suspend fun openConversation(token: String, username: String): OpenConversationResponse =
        json.decodeFromString(OpenConversationResponse.serializer(), call(post("/v1/conversations",
            json.encodeToString(OpenConversationRequest.serializer(), OpenConversationRequest(username))), token))

    /**
     * since and limit become query parameters; for example since=0 and limit=50 give
     * "?since=0&limit=50".
     */
    override suspend fun messages(token: String, conversationId: String, since: Long, limit: Int): MessagesResponse {
        val request = Request.Builder()
            .url(url("/v1/conversations/$conversationId/messages", mapOf("since" to since.toString(), "limit" to limit.toString())))
            .get().build()
        return json.decodeFromString(MessagesResponse.serializer(), call(request, token))
    }

    /**
     * SendMessageRequest is built from body and clientId only, so its remaining fields keep their
     * defaults.
     */
    override suspend fun send(token: String, conversationId: String, body: String, clientId: String): SendMessageResponse =
        json.decodeFromString(SendMessageResponse.serializer(), call(post("/v1/conversations/$conversationId/messages",
            json.encodeToString(SendMessageRequest.serializer(), SendMessageRequest(body, clientId))), token))

    // ── E2E (identity key, backup and wrapped conversation keys) ───────
    override suspend fun sendEncrypted(token: String, conversationId: String, body: String, clientId: String, enc: Int): SendMessageResponse =
        json.decodeFromString(SendMessageResponse.serializer(), call(post("/v1/conversations/$conversationId/messages",
            json.encodeToString(SendMessageRequest.serializer(), SendMessageRequest(body, clientId, enc))), token))

    /**
     * PUT to /v1/me/keys, decoded as IdentityKeyResponse.
     */
    override suspend fun putIdentityKey(token: String, identityPublicKey: String): IdentityKeyResponse =
        json.decodeFromString(IdentityKeyResponse.serializer(), call(put("/v1/me/keys",
            json.encodeToString(IdentityKeyRequest.serializer(), IdentityKeyRequest(identityPublicKey))), token))

    /**
     * Only errors are reported; the reply body is not read.
     */
    override suspend fun putBackup(token: String, encryptedBackup: String) {
        call(put("/v1/me/backup",
            json.encodeToString(BackupRequest.serializer(), BackupRequest(encryptedBackup))), token)
    }

    /**
     * Only NotFound becomes null. Any other MessengerException, and any decoding error, reaches
     * the caller.
     */
    override suspend fun getBackup(token: String): String? = try {
        val request = Request.Builder().url(url("/v1/me/backup")).get().build()
        json.decodeFromString(BackupResponse.serializer(), call(request, token)).encryptedBackup
    } catch (e: MessengerException) {
        if (e.error == AppError.NotFound) null else throw e
    }

    /**
     * PUT of the wrapped key for one conversation; the reply body is not read.
     */
    override suspend fun putConversationKey(token: String, conversationId: String, wrappedKey: String) {
        call(put("/v1/conversations/$conversationId/keys",
            json.encodeToString(WrappedKeyRequest.serializer(), WrappedKeyRequest(wrappedKey))), token)
    }

    /**
     * Follows the same NotFound-to-null rule as getBackup.
     */
    override suspend fun getConversationKey(token: String, conversationId: String): String? = try {
        val request = Request.Builder().url(url("/v1/conversations/$conversationId/keys")).get().build()
        json.decodeFromString(WrappedKeyResponse.serializer(), call(request, token)).wrappedKey
    } catch (e: MessengerException) {
        if (e.error == AppError.NotFound) null else throw e
    }

    // ── reactions ──────────────────────────────────────────────────────
    override suspend fun react(token: String, messageId: String, emoji: String?) {
        call(post("/v1/messages/$messageId/reactions",
            json.encodeToString(ReactionRequest.serializer(), ReactionRequest(emoji))), token)
    }

    // ── attachments ────────────────────────────────────────────────────
    override suspend fun uploadAttachment(
        token: String,
        conversationId: String,
        file: File,
        onProgress: (Float) -> Unit,
    ): AttachmentUploadResponse = withContext(Dispatchers.IO) {
        // coerceAtLeast(1) keeps the progress division away from zero. An empty file returns -1 on
        // its first read, so onProgress is never called for it.
        val total = file.length().coerceAtLeast(1L)
        val requestBody = object : RequestBody() {
            override fun contentType(): MediaType = "application/octet-stream".toMediaType()
            // The file length is read again here, so changing the file between the two reads makes
            // the length and total disagree.
            override fun contentLength() = file.length()
            override fun writeTo(sink: BufferedSink) {
                // Each call to writeTo opens the file anew and starts sent at 0, so a repeated
                // write reports progress from the start again.
                file.source().use { source ->
                    var sent = 0L
                    val buffer = Buffer()
                    while (true) {
                        // Up to CHUNK bytes are read per pass. For a 200000-byte file the reads
                        // are 65536, 65536, 65536 and 3392, and progress goes 0.328, 0.655, 0.983,
                        // 1.0.
                        val read = source.read(buffer, CHUNK.toLong())
                        if (read == -1L) break
                        // sink.write moves the bytes out of buffer, so the same buffer starts
                        // empty on every pass.
                        sink.write(buffer, read)
                        sent += read
                        // onProgress runs on the thread writing the request body, not on the
                        // coroutine that called uploadAttachment.
                        onProgress(sent.toFloat() / total)
                    }
                }
            }
        }
        // The header is added the same way call adds it, but here a token is always required.
        val request = Request.Builder()
            .url(url("/v1/conversations/$conversationId/attachments"))
            .post(requestBody).build()
            .newBuilder().header("authorization", "Bearer $token").build()
        // Uploads use the base client, so its default timeouts apply, not the feed timeouts.
        val response = try { client.newCall(request).execute() }
        catch (e: IOException) { throw MessengerException(AppError.Offline, message = e.message ?: "offline") }
        // Error handling matches call, and a successful reply is decoded as
        // AttachmentUploadResponse.
        response.use { resp ->
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                val serverError = runCatching { json.decodeFromString(ErrorResponse.serializer(), body).error }.getOrDefault("")
                throw MessengerException(mapError(resp.code, serverError), 0, serverError)
            }
            json.decodeFromString(AttachmentUploadResponse.serializer(), body)
        }
    }

    /**
     * Failure mapping passes "" as the server code, so only the status decides the AppError, and
     * the message is always "download_failed".
     */
    override suspend fun downloadAttachment(token: String, conversationId: String, attachmentId: String, target: File): Boolean =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url("/v1/conversations/$conversationId/attachments/$attachmentId"))
                .get().build()
                .newBuilder().header("authorization", "Bearer $token").build()
            val response = try { client.newCall(request).execute() }
            catch (e: IOException) { throw MessengerException(AppError.Offline, message = e.message ?: "offline") }
            response.use { resp ->
                if (!resp.isSuccessful) throw MessengerException(mapError(resp.code, ""), 0, "download_failed")
                // mkdirs' result is ignored. FileOutputStream replaces any existing file at
                // target.
                target.parentFile?.mkdirs()
                // The result is false when the reply has no body and true after copying. An
                // IOException during the copy is not wrapped and reaches the caller as is.
                resp.body?.byteStream()?.use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                } != null
            }
        }

    // ── the push feed (long-poll) ──────────────────────────────────────
    override suspend fun events(token: String, after: Long, waitSeconds: Int): EventsResponse =
        withContext(Dispatchers.IO) {
            // after is the event cursor and wait is how many seconds the server may hold the
            // request. The header is set in the same builder.
            val request = Request.Builder()
                .url(url("/v1/events", mapOf("after" to after.toString(), "wait" to waitSeconds.toString())))
                .get().header("authorization", "Bearer $token").build()
            // feedClient supplies the longer read and call timeouts that the held request needs.
            val response = try { feedClient.newCall(request).execute() }
            catch (e: IOException) { throw MessengerException(AppError.Offline, message = e.message ?: "offline") }
            response.use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    val serverError = runCatching { json.decodeFromString(ErrorResponse.serializer(), body).error }.getOrDefault("")
                    throw MessengerException(mapError(resp.code, serverError), 0, serverError)
                }
                json.decodeFromString(EventsResponse.serializer(), body)
            }
        }

    /**
     * A missing message gives null; other errors are rethrown.
     */
    override suspend fun message(token: String, messageId: String): MessageDto? = try {
        val request = Request.Builder().url(url("/v1/messages/$messageId")).get().build()
        json.decodeFromString(SingleMessageResponse.serializer(), call(request, token)).message
    } catch (e: MessengerException) {
        if (e.error == AppError.NotFound) null else throw e
    }

    // ── read receipt ───────────────────────────────────────────────────
    override suspend fun markRead(token: String, conversationId: String): Int = withContext(Dispatchers.IO) {
        // Posts an empty JSON object and returns the unread count decoded from the reply.
        val response = call(post("/v1/conversations/$conversationId/read", "{}"), token)
        json.decodeFromString(UnreadResponse.serializer(), response).unread
    }

    /**
     * Uses the same messages endpoint as send, with a fixed third argument and the attachment id
     * filled in.
     */
    override suspend fun sendWithAttachment(token: String, conversationId: String, body: String, clientId: String, attachmentId: String): SendMessageResponse =
        json.decodeFromString(SendMessageResponse.serializer(), call(post("/v1/conversations/$conversationId/messages",
            json.encodeToString(SendMessageRequest.serializer(), SendMessageRequest(body, clientId, 1, attachmentId))), token))

    /**
     * Same endpoint as react, with enc added to the request.
     */
    override suspend fun reactEncrypted(token: String, messageId: String, emoji: String, enc: Int) {
        call(post("/v1/messages/$messageId/reactions",
            json.encodeToString(ReactionRequest.serializer(), ReactionRequest(emoji, enc))), token)
    }

    /**
     * DELETE with no body; only errors surface.
     */
    override suspend fun deleteMessage(token: String, messageId: String) {
        val request = Request.Builder().url(url("/v1/messages/$messageId")).delete().build()
        call(request, token)
    }

    /**
     * Either flag may be null. Both are put into one ConversationStatePatch and posted together.
     */
    override suspend fun setConversationState(token: String, conversationId: String, muted: Boolean?, hidden: Boolean?) {
        call(post("/v1/conversations/$conversationId/state",
            json.encodeToString(ConversationStatePatch.serializer(), ConversationStatePatch(muted, hidden))), token)
    }

    // ── blocking / reporting ───────────────────────────────────────────
    override suspend fun block(token: String, userId: String) {
        // Posts the user id to /v1/blocks.
        call(post("/v1/blocks", json.encodeToString(BlockRequest.serializer(), BlockRequest(userId))), token)
    }
    override suspend fun unblock(token: String, userId: String) {
        // Unblocking sends DELETE to the user's block path instead of posting.
        val request = Request.Builder().url(url("/v1/blocks/$userId")).delete().build()
        call(request, token)
    }
    override suspend fun report(token: String, userId: String, reason: String) {
        // Posts the user id and the reason as one report.
        call(post("/v1/reports", json.encodeToString(ReportRequest.serializer(), ReportRequest(userId, reason))), token)
    }

    private companion object {
        /**
         * Size of one read in uploadAttachment's write loop: 65536 bytes, which is 64 KiB.
         */
        const val CHUNK = 65536
    }
}
