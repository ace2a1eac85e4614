// Stand-in for the news portal's PHP backend, its sign-in service and its RTMP ingest, used by
// tests and the README's start example. Not part of the app.
package com.prilelor.samachar.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source

private class Reporter(
    val id: Int, val full_name: String, val email: String, val mobile: String?, val address: String?,
    val photo_url: String?, val joined: String?, val account_status: String?
)
private class Category(val id: Int, val name: String)
private class Banner(
    val id: String, val title: String, val subtitle: String, val link: String, val image: String, val position: String
)
private class PostRecord(
    val id: Int, val title: String, val short_description: String?, val full_description: String?,
    val image: String, val status: String, val publish_date: String
)
private class LiveRecord(
    val id: String, val type: String, val rtmpKey: String, val date: String,
    var title: String? = null, var description: String? = null
)
private class DataFile(
    val reporter: Reporter, val categories: List<Category>, val banners: List<Banner>,
    val posts: List<PostRecord>, val rtmp_path: String, val live_links: List<LiveRecord>
)

class Backend(dataFile: File = File("stubs/backend/data.json")) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val data: DataFile = dataFile.reader(Charsets.UTF_8).use { gson.fromJson(it, DataFile::class.java) }
    private val lock = Any()
    private val posts = data.posts.toMutableList()
    private val liveLinks = data.live_links.toMutableList()
    private val uploads = LinkedHashMap<String, ByteArray>()
    private val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val random = SecureRandom()
    private val loopback = InetAddress.getLoopbackAddress()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val rtmp = ServerSocket(0, 50, loopback)
    private val rtmpClients: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private var executor: ExecutorService? = null
    private var acceptThread: Thread? = null

    val baseUrl: String = "http://127.0.0.1:${http.address.port}/apishjhji/"
    val rtmpPort: Int = rtmp.localPort
    /** RTMP application URL handed out in live links, e.g. rtmp://127.0.0.1:<rtmpPort>/live. */
    val rtmpUrl: String = "rtmp://127.0.0.1:$rtmpPort${data.rtmp_path}"
    /** Number of TCP connections accepted on the RTMP port since start. */
    val rtmpConnections = AtomicInteger()

    fun start(): Backend {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-http").apply { isDaemon = true } }
        executor = pool
        http.executor = pool
        http.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) {
                runCatching { send(ex, 500, mapOf("status" to false, "message" to "Server error: $e")) }
            } finally { ex.close() }
        }
        http.start()
        acceptThread = Thread({ acceptRtmp() }, "backend-rtmp-accept").apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        http.stop(0)
        executor?.shutdownNow()
        rtmp.close()
        acceptThread?.join(2000) // the listening socket is only released once accept() has returned
        rtmpClients.forEach { runCatching { it.close() } }
    }

    /** Bytes of an uploaded thumbnail, by its file name (as in "uploads/<name>"). */
    fun upload(fileName: String): ByteArray? = synchronized(lock) { uploads[fileName] }

    private fun acceptRtmp() {
        while (!rtmp.isClosed) {
            val socket = try { rtmp.accept() } catch (e: java.io.IOException) { return }
            rtmpConnections.incrementAndGet()
            rtmpClients += socket
            Thread({
                val buf = ByteArray(8192)
                socket.use { s -> runCatching { while (s.getInputStream().read(buf) >= 0) { /* discard */ } } }
                rtmpClients -= socket
            }, "backend-rtmp-conn").apply { isDaemon = true }.start()
        }
    }

    private fun token(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Returns true when the request belongs to a known session, handing out a new one if it has none. */
    private fun session(ex: HttpExchange): Boolean {
        val sid = ex.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }
            .firstOrNull { it[0] == SESSION_COOKIE }
            ?.getOrNull(1)
        if (sid == null) {
            val fresh = token(16)
            sessions += fresh
            ex.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$fresh; Path=/; Max-Age=86400; HttpOnly")
            return true
        }
        return sid in sessions
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (!path.startsWith(PREFIX)) return send(ex, 404, mapOf("status" to false, "message" to "Not found"))
        val endpoint = path.removePrefix(PREFIX)
        val wantsPost = endpoint in setOf("create_livestream.php", "update_livestream.php", "api_add_news.php")
        val known = wantsPost || endpoint in setOf(
            "get_banners.php", "api_get_categories.php", "livelink.php",
            "api_reporter_profile.php", "api_reporter_posts.php"
        )
        if (!known) return send(ex, 404, mapOf("status" to false, "message" to "Not found"))
        if (ex.requestMethod != (if (wantsPost) "POST" else "GET")) {
            return send(ex, 405, mapOf("status" to false, "message" to "Method not allowed"))
        }
        val authorized = session(ex)
        when (endpoint) {
            "get_banners.php" -> send(ex, 200, mapOf("status" to true, "banners" to data.banners))
            "api_get_categories.php" ->
                send(ex, 200, mapOf("status" to true, "message" to "OK", "categories" to data.categories))
            "livelink.php" -> {
                val type = query(ex)["type"]
                val links = synchronized(lock) { liveLinks.filter { type == null || it.type == type } }
                send(ex, 200, links.map(::liveJson))
            }
            "create_livestream.php" -> {
                val form = form(ex)
                val link = synchronized(lock) {
                    val id = ((liveLinks.mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: 0) + 1).toString()
                    LiveRecord(id, "news", "news-" + token(6), LocalDate.now().toString(), form["title"], form["description"])
                        .also { liveLinks += it }
                }
                send(ex, 200, liveJson(link))
            }
            "update_livestream.php" -> {
                val form = form(ex)
                val found = synchronized(lock) {
                    liveLinks.firstOrNull { it.id == form["id"] }
                        ?.also { it.title = form["title"]; it.description = form["description"] } != null
                }
                send(ex, 200, mapOf("status" to found, "message" to if (found) "Live stream updated" else "Live stream not found"))
            }
            "api_reporter_profile.php" -> send(ex, 200, if (authorized) profile() else unauthorized("data" to null))
            "api_reporter_posts.php" -> send(ex, 200, if (!authorized) unauthorized("total" to 0, "posts" to emptyList<Any>()) else {
                val list = synchronized(lock) { posts.sortedByDescending { it.id } }
                mapOf("status" to true, "message" to "OK", "total" to list.size, "posts" to list)
            })
            "api_add_news.php" -> if (authorized) addNews(ex) else send(ex, 200, unauthorized("data" to null))
        }
    }

    private fun unauthorized(vararg rest: Pair<String, Any?>) =
        mapOf("status" to false, "message" to "Unauthorized") + rest

    private fun liveJson(l: LiveRecord) = mapOf("id" to l.id, "rtmpUrl" to rtmpUrl, "rtmpKey" to l.rtmpKey, "date" to l.date)

    private fun profile(): Map<String, Any?> {
        val r = data.reporter
        val (total, approved) = synchronized(lock) { posts.size to posts.count { it.status == "Published" } }
        val profile = mapOf(
            "id" to r.id, "full_name" to r.full_name, "email" to r.email, "mobile" to r.mobile,
            "address" to r.address, "photo_url" to r.photo_url, "joined" to r.joined,
            "account_status" to r.account_status,
            "stats" to mapOf("total_posts" to total, "approved_posts" to approved, "pending_posts" to total - approved)
        )
        return mapOf("status" to true, "message" to "OK", "data" to profile)
    }

    private fun addNews(ex: HttpExchange) {
        val fields = HashMap<String, String>()
        var thumbName: String? = null
        var thumbBytes: ByteArray? = null
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
            ?.takeIf { it.type == "multipart" }?.parameter("boundary")
        if (boundary != null) {
            try {
                MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"].orEmpty()
                        val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                        val fileName = Regex(";\\s*filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                        if (name == "thumbnail" && fileName != null) {
                            thumbName = fileName.substringAfterLast('/').substringAfterLast('\\')
                            thumbBytes = part.body.readByteArray()
                        } else if (name != null) {
                            fields[name] = part.body.readUtf8().trim()
                        }
                    }
                }
            } catch (e: java.io.IOException) {
                return send(ex, 400, mapOf("status" to false, "message" to "Malformed multipart body", "data" to null))
            }
        }
        val title = fields["title"].orEmpty()
        val texts = listOf("title", "category", "short_desc", "full_desc").map { fields[it].orEmpty() }
        val file = thumbName
        if (texts.any { it.isBlank() } || file.isNullOrBlank() || thumbBytes == null) {
            return send(ex, 200, mapOf("status" to false, "message" to "All fields are required", "data" to null))
        }
        val categoryId = fields["category"]!!.toIntOrNull()
        if (data.categories.none { it.id == categoryId }) {
            return send(ex, 200, mapOf("status" to false, "message" to "Invalid category", "data" to null))
        }
        val image = "uploads/$file"
        val id = synchronized(lock) {
            uploads[file] = thumbBytes!!
            val next = (posts.maxOfOrNull { it.id } ?: 0) + 1
            posts += PostRecord(next, title, fields["short_desc"], fields["full_desc"], image, "Pending", LocalDate.now().toString())
            next
        }
        val slug = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "news-$id" }
        send(ex, 200, mapOf(
            "status" to true, "message" to "News submitted successfully",
            "data" to mapOf("title" to title, "slug" to slug, "thumbnail" to image)
        ))
    }

    private fun query(ex: HttpExchange) = decodePairs(ex.requestURI.rawQuery)

    private fun form(ex: HttpExchange) = decodePairs(ex.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun decodePairs(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
        }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val SESSION_COOKIE = "PHPSESSID"
        private const val PREFIX = "/apishjhji/"
    }
}

/** Start example: runs the stand-in until the process is killed. Optional argument: data file path. */
fun main(args: Array<String>) {
    val backend = Backend(args.firstOrNull()?.let(::File) ?: File("stubs/backend/data.json")).start()
    println("Backend at ${backend.baseUrl}, RTMP ingest at ${backend.rtmpUrl}")
    Thread.currentThread().join()
}
