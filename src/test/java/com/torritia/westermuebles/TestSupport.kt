package com.torritia.westermuebles

import android.app.Notification
import android.app.NotificationManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Test helpers: the update server on 127.0.0.1 and bounded waits for work on Dispatchers.IO.

fun <T : Any> await(value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) value()?.let { return it } ?: Thread.sleep(20)
    return value() ?: throw AssertionError("not seen within 10 s")
}

fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

fun awaitNotification(id: Int): Notification = await { notifications().getNotification(id) }

fun Notification.text(key: String) = extras.getCharSequence(key).toString()

class UpdateServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, body: ByteArray, status: Int = 200) = server.createContext(path) { exchange ->
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun updateJson(versionCode: Int) = serve(
        "/update.json",
        """{"versionCode": "$versionCode", "versionName": "$versionCode.0", "downloadUrl": "${url("/app.apk")}", "releaseNotes": "Sillas nuevas"}""".toByteArray()
    )

    fun stop() = server.stop(0)
}
