// Stand-in for the app's backend: the MyCPM REST API, an OpenCart-style `index.php?route=api/<name>` dispatcher.
// Serves on the loopback address with a free port, keeps its state in memory, seeded from seed.json,
// and the uploaded user pictures as files, served at media/files/users/<user id or user code>/<file>.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class UploadedFile(val filename: String, val contentType: String?, val bytes: ByteArray)

/** Form fields of query and body together (PHP `$_REQUEST`), uploaded files, and the first path segment ("mycpm" or a project). */
class Request(val project: String, val fields: Map<String, String>, val files: Map<String, UploadedFile>) {
    operator fun get(name: String): String? = fields[name]
}

fun ok(data: Any? = null, message: String = "Thành công"): MutableMap<String, Any?> =
        linkedMapOf("status" to 1, "message" to message, "data" to data)

fun fail(message: String): MutableMap<String, Any?> = linkedMapOf("status" to 0, "message" to message)

object Backend {
    /** One registering function per endpoint file. */
    private val endpoints = listOf(::startApi, ::homeApi, ::overtimeApi, ::profileApi, ::notificationApi, ::leaveApi,
            ::bookingApi, ::employeeApi, ::inventoryApi, ::taskApi, ::supportApi)

    private val routes = HashMap<String, (Request) -> Any?>()
    private val gson = Gson()
    private var server: HttpServer? = null
    private val uploads = File(System.getProperty("java.io.tmpdir"), "mycpm-uploads")

    lateinit var db: JsonObject
        private set

    init {
        reset()
    }

    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.createContext("/") { exchange -> handle(exchange) }
            it.start()
            server = it
        }
        val url = "http://${s.address.address.hostAddress}:${s.address.port}/"
        listOf("mycpm.baseUrl", "mycpm.mediaUrl", "mycpm.portalUrl").forEach { System.setProperty(it, url) }
        return url
    }

    /** Reloads the state from the seed and registers every endpoint again, so a route a test replaced answers as before. */
    @Synchronized
    fun reset() {
        uploads.deleteRecursively()
        db = InputStreamReader(Backend::class.java.getResourceAsStream("/backend/seed.json")!!, Charsets.UTF_8)
                .use { gson.fromJson(it, JsonObject::class.java) }
        endpoints.forEach { register -> register() }
    }

    /** Registers the handler of `route=api/<name>`; with [keyed] it answers only requests whose `api_key` is the seed's. */
    fun route(name: String, keyed: Boolean = true, handler: (Request) -> Any?) {
        routes[name] = if (!keyed) handler else { req ->
            if (req["api_key"] == db["api_key"].asString) handler(req) else fail("API key không hợp lệ")
        }
    }

    /** The array `name` of the state, created empty when the seed has none. */
    fun table(name: String): JsonArray = db.getAsJsonArray(name) ?: JsonArray().also { db.add(name, it) }

    fun user(field: String, value: String): JsonObject? = table("users").map { it.asJsonObject }
            .find { it[field]?.asString.equals(value.trim(), ignoreCase = true) }

    /** A user as the app receives it: every User field, without the password. */
    fun userJson(user: JsonObject): JsonObject = user.deepCopy().apply { remove("password") }

    /** Keeps an uploaded picture of [user] in the folders of his user id and his user code, the app asks for both. */
    fun keep(user: JsonObject, name: String, bytes: ByteArray) = listOf("user_id", "usercode")
            .forEach { File(uploads, user[it].asString).apply { mkdirs() }.resolve(name).writeBytes(bytes) }

    /** Records a sent e-mail in the table "mails". */
    fun mail(to: String, subject: String, text: String) {
        table("mails").add(JsonObject().apply {
            addProperty("to", to)
            addProperty("subject", subject)
            addProperty("text", text)
        })
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/media/files/users/")) {
            val file = File(uploads, path.removePrefix("/media/files/users/"))
            val bytes = if (file.isFile) file.readBytes() else ByteArray(0)
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        val (code, answer) = try {
            val fields = LinkedHashMap<String, String>()
            val files = HashMap<String, UploadedFile>()
            parseUrlEncoded(exchange.requestURI.rawQuery ?: "", fields)
            val body = exchange.requestBody.readBytes()
            val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
            when {
                type.startsWith("multipart/form-data") ->
                    parseMultipart(body, type.substringAfter("boundary=").trim('"'), fields, files)
                type.startsWith("application/x-www-form-urlencoded") -> parseUrlEncoded(String(body, Charsets.UTF_8), fields)
            }
            val name = fields["route"].orEmpty().removePrefix("api/")
            val handler = routes[name]
            val project = exchange.requestURI.path.trim('/').substringBefore('/')
            if (handler == null) 404 to fail("Không có route $name")
            else 200 to synchronized(this) { handler(Request(project, fields, files)) }
        } catch (e: Exception) {
            e.printStackTrace()
            500 to fail(e.toString())
        }
        val out = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun parseUrlEncoded(text: String, fields: MutableMap<String, String>) {
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            fields[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }

    private fun parseMultipart(body: ByteArray, boundary: String, fields: MutableMap<String, String>,
                               files: MutableMap<String, UploadedFile>) {
        // ISO-8859-1 maps every byte to one char, so file bytes survive the split.
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val headersEnd = part.indexOf("\r\n\r\n")
            if (headersEnd < 0) continue
            val headers = String(part.substring(0, headersEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val content = part.substring(headersEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("\\bname=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val filename = Regex("\\bfilename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (filename == null) fields[name] = String(content, Charsets.UTF_8)
            else files[name] = UploadedFile(filename,
                    Regex("(?i)content-type:\\s*(\\S+)").find(headers)?.groupValues?.get(1), content)
        }
    }
}
