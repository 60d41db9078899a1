/*
 * Holds one chat message, text or file metadata, as compact JSON. Build it with text or file,
 * store the output of encode and read it back with decode, which never throws; preview summarizes
 * either kind.
 */
package dev.quavivia.chat.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/*
 * محتوى رسالة واحدة: نص أو ملف.
 * يُسلسل JSON بأسماء حقول قصيرة، ولا تُكتب القيم الافتراضية.
 */
@Serializable
data class MessagePayload(
    val t: String = TYPE_TEXT,
    val x: String = "",
    val n: String = "",
    val m: String = "",
    val s: Long = 0,
    @SerialName("a") val attachmentId: String = "",
    @SerialName("k") val nonce: String = ""
) {
    val isFile: Boolean get() = t == TYPE_FILE

    companion object {
        const val TYPE_TEXT = "text"
        const val TYPE_FILE = "file"

        /**
         * Unknown keys are skipped and default values are omitted, so a text payload encodes only
         * x, and an empty one encodes as {}.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

        fun text(body: String) = MessagePayload(t = TYPE_TEXT, x = body)

        fun file(name: String, mime: String, size: Long, attachmentId: String, nonce: String = "") =
            MessagePayload(t = TYPE_FILE, n = name, m = mime, s = size, attachmentId = attachmentId, nonce = nonce)

        fun encode(payload: MessagePayload): String = json.encodeToString(serializer(), payload)

        /* فك JSON؛ إن فشل أو كان النوع غير معروف يُعامل المحتوى كنص عادي */
        fun decode(stored: String): MessagePayload = try {
            json.decodeFromString(serializer(), stored).let {
                // Valid JSON whose t is neither known type, e.g. {"t":"poll"}, is kept whole as
                // the text of a text payload.
                if (it.t == TYPE_FILE || it.t == TYPE_TEXT) it else text(stored)
            }
        } catch (_: Exception) {
            // Input that is not valid JSON, such as hello, becomes a text payload of itself.
            text(stored)
        }

        /* معاينة مختصرة للرسالة */
        fun preview(payload: MessagePayload): String =
            if (payload.isFile) "📎 ${payload.n.ifBlank { "ملف" }}" else payload.x
    }
}
