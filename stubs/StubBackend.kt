// Stand-in for the app's backend, which can't be had here: an in-memory server on this machine doing the real work.
package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.*
import java.net.InetSocketAddress
import java.util.UUID

class StubBackend(port: Int) {
    class User(val username: String, val displayName: String, var password: String, val isAdmin: Boolean)
    class Release(val versionCode: Int, val versionName: String, val apk: ByteArray)
    private class Token(val username: String, val expires: Long)
    private class Fail(val status: Int, message: String) : Exception(message)

    val users = mutableMapOf("admin" to User("admin", "Admin", "admin-pass", true))
    val invites = setOf("WELCOME")
    var release: Release? = null

    /** Added to the clock, to let tokens expire. */
    var clockSkew = 0L
    /** Drops refresh calls, as a network failure would. */
    var refreshDown = false
    private val access = mutableMapOf<String, Token>()
    private val refresh = mutableMapOf<String, Token>()
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    init {
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/") { exchange ->
            val (status, answer) = try {
                200 to route(exchange)
            } catch (fail: Fail) {
                fail.status to mapOf("error" to fail.message)
            }
            val bytes = answer as? ByteArray ?: answer?.let { json.toJson(it).toByteArray() }
            exchange.sendResponseHeaders(if (bytes == null) 204 else status, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    private fun now() = System.currentTimeMillis() + clockSkew

    @Synchronized
    private fun route(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.reader().readText()
        val body = if (text.isEmpty()) emptyMap<String, Any>() else json.fromJson(text) as Map<*, *>
        fun arg(key: String) = body[key] as String
        check(!refreshDown || path != "/api/auth/refresh")
        when (path) {
            "/api/auth/register" -> {
                if (arg("inviteCode") !in invites) throw Fail(400, "That invite code is not valid")
                if (arg("username") in users) throw Fail(409, "That username is taken")
                return session(User(arg("username"), arg("displayName"), arg("password"), false).also { users[it.username] = it })
            }
            "/api/auth/login" -> return session(users[arg("username")]?.takeIf { it.password == arg("password") }
                ?: throw Fail(401, "Wrong username or password"))
            // Each refresh token works once: refreshing rotates it.
            "/api/auth/refresh" -> return session(refresh.remove(arg("refreshToken"))?.takeIf { it.expires > now() }
                ?.let { users[it.username] } ?: throw Fail(401, "Please sign in again")) - "user"
            "/api/auth/logout" -> return refresh.remove(body["refreshToken"]).let { null }
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = access[bearer]?.takeIf { it.expires > now() }?.let { users[it.username] }
            ?: throw Fail(401, "Please sign in")
        val latest = release
        when {
            path == "/api/me" -> return mapOf("user" to user.dto())
            path == "/api/me/password" -> {
                if (arg("currentPassword") != user.password) throw Fail(400, "The current password is wrong")
                return session(setPassword(user, arg("newPassword")))
            }
            path == "/api/releases/latest" -> return latest?.let {
                mapOf("versionCode" to it.versionCode, "versionName" to it.versionName, "apkPath" to "files/${it.versionCode}.apk")
            } ?: throw Fail(404, "No release yet")
            path == "/files/${latest?.versionCode}.apk" -> return latest?.apk
            !path.startsWith("/api/admin/users") -> throw Fail(404, "No such endpoint")
            !user.isAdmin -> throw Fail(403, "Only admins may do that")
            path == "/api/admin/users" -> return mapOf("users" to users.values.map { it.dto() })
        }
        // POST /api/admin/users/{username}/password
        val target = users[path.split('/')[4]] ?: throw Fail(404, "No such user")
        return mapOf("username" to setPassword(target, arg("newPassword")).username)
    }

    /** A new token pair: access tokens last 15 minutes, refresh tokens 30 days. */
    private fun session(user: User): Map<String, Any> {
        val pair = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        access[pair.first] = Token(user.username, now() + 15 * 60_000L)
        refresh[pair.second] = Token(user.username, now() + 30 * 86_400_000L)
        return mapOf("accessToken" to pair.first, "refreshToken" to pair.second, "user" to user.dto())
    }

    /** A new password ends the user's sessions. */
    private fun setPassword(user: User, password: String) = user.also {
        it.password = password
        access.values.removeIf { token -> token.username == user.username }
        refresh.values.removeIf { token -> token.username == user.username }
    }

    private fun User.dto() = mapOf("username" to username, "displayName" to displayName, "isAdmin" to isAdmin)
}
