// Stands in for the app's backend REST API (test/dev stub): small HTTP helpers on top of the JDK's
// com.sun.net.httpserver — routing, form-urlencoded / JSON / multipart request bodies, JSON replies.
package com.velmebex.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** Thrown by handlers to answer with [status] and a JSON body ({"Message": ...} unless [body] is given). */
class HttpError(val status: Int, message: String, val body: Any? = null) : RuntimeException(message)

class Reply(val status: Int, val body: Any? = null, val contentType: String = "application/json; charset=utf-8")

/** One parsed multipart part. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** One incoming request with lazily parsed bodies. Names in forms and JSON are looked up case-insensitively. */
class Request(val exchange: HttpExchange, val path: String, val pathParams: List<String>, private val gson: Gson) {
    val method: String = exchange.requestMethod.uppercase()
    val body: ByteArray by lazy { readLimited() }
    val query: Map<String, String> by lazy { parseUrlEncoded(exchange.requestURI.rawQuery ?: "") }
    val contentType: String get() = exchange.requestHeaders.getFirst("Content-Type") ?: ""

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun queryParam(name: String): String? = query.entries.firstOrNull { it.key.equals(name, true) }?.value

    /** application/x-www-form-urlencoded body; 415 for any other content type. */
    val form: Map<String, String> by lazy {
        if (!contentType.lowercase().startsWith("application/x-www-form-urlencoded"))
            throw HttpError(415, "Expected an application/x-www-form-urlencoded body")
        parseUrlEncoded(String(body, StandardCharsets.UTF_8))
    }

    fun formParam(name: String): String? = form.entries.firstOrNull { it.key.equals(name, true) }?.value

    fun requireForm(name: String): String =
        formParam(name)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "The field '$name' is required")

    fun formDouble(name: String): Double = requireForm(name).toDoubleOrNull()?.takeIf { it.isFinite() }
        ?: throw HttpError(400, "The field '$name' must be a number")

    /** JSON object body; 400 when it does not parse or is not an object. */
    val json: JsonObject by lazy {
        val text = String(body, StandardCharsets.UTF_8)
        val element = try {
            gson.fromJson(text, JsonElement::class.java)
        } catch (e: JsonSyntaxException) {
            throw HttpError(400, "The request body is not valid JSON")
        }
        if (element == null || !element.isJsonObject) throw HttpError(400, "Expected a JSON object body")
        element.asJsonObject
    }

    fun jsonString(name: String): String? = jsonField(name)?.let { if (it.isJsonNull) null else it.asStringSafe() }

    fun jsonDouble(name: String): Double? = jsonField(name)?.let {
        if (it.isJsonNull) null else it.asStringSafe()?.toDoubleOrNull()?.takeIf { d -> d.isFinite() }
            ?: throw HttpError(400, "The field '$name' must be a number")
    }

    fun jsonBoolean(name: String): Boolean? = jsonField(name)?.let {
        if (it.isJsonNull) null else parseBoolean(it.asStringSafe(), name)
    }

    private fun jsonField(name: String): JsonElement? = json.entrySet().firstOrNull { it.key.equals(name, true) }?.value

    private fun JsonElement.asStringSafe(): String? =
        if (isJsonPrimitive) asJsonPrimitive.asString else throw HttpError(400, "Unexpected JSON value type")

    /** multipart/form-data parts (simple boundary parsing); 415 for any other content type. */
    val parts: List<Part> by lazy { parseMultipart() }

    private fun readLimited(): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        exchange.requestBody.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                if (out.size() > MAX_BODY) throw HttpError(413, "Request body too large")
            }
        }
        return out.toByteArray()
    }

    private fun parseMultipart(): List<Part> {
        val ct = contentType
        if (!ct.lowercase().startsWith("multipart/")) throw HttpError(415, "Expected a multipart/form-data body")
        val boundary = ct.split(';').map { it.trim() }
            .firstOrNull { it.lowercase().startsWith("boundary=") }
            ?.substringAfter('=')?.trim('"')
            ?: throw HttpError(400, "Multipart boundary missing")
        val delimiter = "--$boundary".toByteArray(StandardCharsets.ISO_8859_1)
        val data = body
        val result = mutableListOf<Part>()
        var pos = indexOf(data, delimiter, 0)
        if (pos < 0) throw HttpError(400, "Malformed multipart body")
        while (true) {
            pos += delimiter.size
            // "--" after a delimiter ends the body
            if (pos + 1 < data.size && data[pos] == '-'.code.toByte() && data[pos + 1] == '-'.code.toByte()) break
            pos = skipCrlf(data, pos)
            val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(), pos)
            if (headerEnd < 0) throw HttpError(400, "Malformed multipart part")
            val headers = String(data, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")
            val contentStart = headerEnd + 4
            val next = indexOf(data, delimiter, contentStart)
            if (next < 0) throw HttpError(400, "Unterminated multipart body")
            var contentEnd = next
            if (contentEnd >= 2 && data[contentEnd - 2] == '\r'.code.toByte() && data[contentEnd - 1] == '\n'.code.toByte()) contentEnd -= 2
            var name = ""
            var fileName: String? = null
            var partType: String? = null
            for (h in headers) {
                val key = h.substringBefore(':').trim().lowercase()
                val value = h.substringAfter(':', "").trim()
                if (key == "content-disposition") {
                    for (attr in value.split(';').map { it.trim() }) {
                        val k = attr.substringBefore('=').trim().lowercase()
                        val v = attr.substringAfter('=', "").trim().trim('"')
                        if (k == "name") name = v
                        if (k == "filename") fileName = v
                    }
                } else if (key == "content-type") partType = value
            }
            result += Part(name, fileName, partType, data.copyOfRange(contentStart, maxOf(contentStart, contentEnd)))
            pos = next
        }
        return result
    }

    companion object {
        const val MAX_BODY = 10 * 1024 * 1024

        fun parseUrlEncoded(text: String): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            if (text.isEmpty()) return map
            for (pair in text.split('&')) {
                if (pair.isEmpty()) continue
                val k = pair.substringBefore('=')
                val v = pair.substringAfter('=', "")
                try {
                    map[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
                } catch (e: IllegalArgumentException) {
                    throw HttpError(400, "Malformed url-encoded data")
                }
            }
            return map
        }

        fun parseBoolean(text: String?, name: String): Boolean = when (text?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> throw HttpError(400, "The field '$name' must be true or false")
        }

        private fun skipCrlf(data: ByteArray, pos: Int): Int {
            var p = pos
            while (p < data.size && (data[p] == '\r'.code.toByte() || data[p] == '\n'.code.toByte())) p++
            return p
        }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - pattern.size) {
                for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

/** Method + path-template routing; templates use {name} segments and match case-insensitively. */
class Router {
    private class Route(val method: String, val regex: Regex, val handler: (Request) -> Reply)

    private val routes = mutableListOf<Route>()

    fun add(method: String, template: String, handler: (Request) -> Reply) {
        val pattern = template.trim('/').split('/').joinToString("/") { seg ->
            if (seg.startsWith("{") && seg.endsWith("}")) "([^/]+)" else Regex.escape(seg)
        }
        routes += Route(method.uppercase(), Regex("^/$pattern$", RegexOption.IGNORE_CASE), handler)
    }

    /** Returns the handler and its path parameters; 405 when the path exists for other methods, 404 otherwise. */
    fun find(method: String, path: String): Pair<(Request) -> Reply, List<String>> {
        var pathKnown = false
        for (r in routes) {
            val m = r.regex.matchEntire(path) ?: continue
            pathKnown = true
            if (r.method == method) return r.handler to m.groupValues.drop(1)
        }
        throw if (pathKnown) HttpError(405, "Method $method not allowed for $path")
        else HttpError(404, "No endpoint for $path")
    }
}

/** Normalises the request path: decoded, no trailing slash (so "/api/safelocations/" == "/api/safelocations"). */
fun normalisePath(exchange: HttpExchange): String {
    val raw = exchange.requestURI.path ?: "/"
    val trimmed = raw.replace(Regex("/+"), "/").trimEnd('/')
    return if (trimmed.isEmpty()) "/" else trimmed
}

fun writeReply(exchange: HttpExchange, reply: Reply, gson: Gson) {
    val bytes: ByteArray? = when (val b = reply.body) {
        null -> null
        is ByteArray -> b
        is String -> b.toByteArray(StandardCharsets.UTF_8)
        else -> gson.toJson(b).toByteArray(StandardCharsets.UTF_8)
    }
    if (bytes != null) exchange.responseHeaders.set("Content-Type", reply.contentType)
    if (exchange.requestMethod.equals("HEAD", true) || bytes == null || reply.status == 204) {
        exchange.sendResponseHeaders(reply.status, -1)
    } else {
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    exchange.close()
}
