/*
 * A stand-in for the app's content server, for runs and tests: the real server cannot be had
 * here. A small HTTP server on the JDK's own com.sun.net.httpserver, bound to 127.0.0.1 on an
 * ephemeral port, that serves the JSON API and the images from the files in stubs/data:
 *
 *   GET /api/content/1.0/?cmd=...   {"errors":[{"errorMessage":...}],"data":...,"dataSha1":"<sha1>"}
 *     bunker-prices, demolition-market, go-shipping-news-list  <cmd>.json, read on each request
 *     ship-list&category-url=<url>                             that key of ships.json
 *     newsletter-subscribe&name&email-address&company-name&contact-number
 *   GET /images/ships/<hcode>-<n>-<tag>.jpg, /images/news/<name>.jpg   the files in data/images
 *
 * dataSha1 is the hex SHA-1 of the data's JSON text exactly as sent (on an error data is null).
 * Image sizes and dates in the answers (imageSets' size/mdate, news imageSize/imageDate) are
 * taken from the image files when answering, so the data files carry only the paths.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ContentServer(private val dataDir: File) {
    /** Recorded newsletter subscribers (keys: name, email-address, company-name, contact-number). */
    val subscribers: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:<port>"; only after start(). */
    val baseUrl: String
        get() = "http://127.0.0.1:" + checkNotNull(server) { "ContentServer not started" }.address.port

    /** Binds 127.0.0.1 on an ephemeral port and starts serving. */
    fun start(): ContentServer {
        check(server == null) { "ContentServer already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "content-server").apply { isDaemon = true } }
        s.executor = executor
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path ?: ""
        try {
            when {
                ex.requestMethod != "GET" -> send(ex, 405, "text/plain; charset=utf-8", "Method not allowed".toByteArray())
                path == API_PATH -> send(ex, 200, "application/json; charset=utf-8", api(query(ex.requestURI.rawQuery)).toByteArray())
                path.startsWith("/images/") -> {
                    val file = imageFile(path)
                    if (file == null) send(ex, 404, "text/plain; charset=utf-8", "Not found".toByteArray())
                    else send(ex, 200, "image/jpeg", file.readBytes())
                }
                else -> send(ex, 404, "text/plain; charset=utf-8", "Not found".toByteArray())
            }
        } catch (e: Exception) {
            try { send(ex, 500, "text/plain; charset=utf-8", ("Internal error: " + e).toByteArray()) } catch (_: Exception) {}
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun query(raw: String?): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (pair in (raw ?: "").split('&')) {
            if (pair.isEmpty()) continue
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val value = if ('=' in pair) URLDecoder.decode(pair.substringAfter('='), "UTF-8") else ""
            result.putIfAbsent(key, value)
        }
        return result
    }

    /** Builds the envelope; the data's JSON text is hashed and sent as is. */
    private fun api(q: Map<String, String>): String {
        val errors = mutableListOf<String>()
        val data: Any? = try {
            when (val cmd = q["cmd"]) {
                null, "" -> { errors += "Missing parameter: cmd"; null }
                "bunker-prices", "demolition-market" -> readData("$cmd.json") ?: run { errors += "No data for $cmd"; null }
                "go-shipping-news-list" -> (readData("$cmd.json") as? JSONArray)?.also { fillNewsImages(it) }
                    ?: run { errors += "No data for $cmd"; null }
                "ship-list" -> shipList(q["category-url"], errors)
                "newsletter-subscribe" -> subscribe(q, errors)
                else -> { errors += "Unknown command: $cmd"; null }
            }
        } catch (e: Exception) {
            errors += "Internal error: " + e.message; null
        }
        val dataText = if (errors.isEmpty() && data != null) jsonText(data) else "null"
        val errorsText = JSONArray().also { arr -> errors.forEach { arr.put(JSONObject().put("errorMessage", it)) } }.toString()
        return "{\"errors\":$errorsText,\"data\":$dataText,\"dataSha1\":\"${sha1(dataText)}\"}"
    }

    private fun jsonText(v: Any): String = if (v is String) JSONObject.quote(v) else v.toString()

    /** The parsed data file, or null when it is missing or not valid JSON. */
    private fun readData(name: String): Any? {
        val file = File(dataDir, name)
        if (!file.isFile) return null
        return try {
            JSONTokener(file.readText(Charsets.UTF_8)).nextValue().takeIf { it is JSONArray || it is JSONObject }
        } catch (e: Exception) {
            null
        }
    }

    private fun shipList(categoryUrl: String?, errors: MutableList<String>): JSONArray? {
        if (categoryUrl.isNullOrEmpty()) { errors += "Missing parameter: category-url"; return null }
        val all = readData("ships.json") as? JSONObject
        if (all == null) { errors += "No data for ship-list"; return null }
        val ships = all.optJSONArray(categoryUrl)
        if (ships == null) { errors += "Unknown ship category: $categoryUrl"; return null }
        for (i in 0 until ships.length()) {
            val sets = ships.optJSONObject(i)?.optJSONArray("imageSets") ?: continue
            for (j in 0 until sets.length()) {
                val set = sets.optJSONObject(j) ?: continue
                for (tag in IMAGE_TAGS) {
                    val variant = set.optJSONObject(tag) ?: continue
                    val file = imageFile(variant.optString("path", ""))
                    variant.put("size", file?.length() ?: 0L)
                    variant.put("mdate", (file?.lastModified() ?: 0L) / 1000)
                }
            }
        }
        return ships
    }

    private fun fillNewsImages(items: JSONArray) {
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (item.isNull("imagePath")) continue
            val file = imageFile(item.optString("imagePath", ""))
            item.put("imageSize", file?.length() ?: 0L)
            item.put("imageDate", (file?.lastModified() ?: 0L) / 1000)
        }
    }

    private fun subscribe(q: Map<String, String>, errors: MutableList<String>): String? {
        val name = q["name"]?.trim() ?: ""
        val email = q["email-address"]?.trim() ?: ""
        val company = q["company-name"]?.trim() ?: ""
        val phone = q["contact-number"]?.trim() ?: ""
        if (name.isEmpty()) errors += "Please enter your name."
        if (!EMAIL.matches(email)) errors += "Please enter a valid e-mail address."
        if (!PHONE.matches(phone) || phone.count { it.isDigit() } < 6) errors += "Please enter a valid contact number."
        synchronized(subscribers) {
            if (EMAIL.matches(email) && subscribers.any { it["email-address"].equals(email, ignoreCase = true) }) {
                errors += "The e-mail address $email is already subscribed."
            }
            if (errors.isNotEmpty()) return null
            subscribers += mapOf("name" to name, "email-address" to email, "company-name" to company, "contact-number" to phone)
        }
        return "received"
    }

    /** The file under data/images that an /images/... path names, or null (bad name or missing). */
    private fun imageFile(path: String): File? {
        val m = IMAGE_PATH.matchEntire(path) ?: return null
        val root = File(dataDir, "images").canonicalFile
        val file = File(root, m.groupValues[1] + "/" + m.groupValues[2]).canonicalFile
        return file.takeIf { it.isFile && it.parentFile?.parentFile == root }
    }

    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private companion object {
        const val API_PATH = "/api/content/1.0/"
        val IMAGE_TAGS = listOf("w480", "w840", "w1400", "wLarge")
        val IMAGE_PATH = Regex("""/images/(ships|news)/([A-Za-z0-9_-][A-Za-z0-9._-]*\.jpg)""")
        val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}""")
        val PHONE = Regex("""[0-9 +()-]+""")
    }
}
