/*
 * Robolectric tests that run UpdateManager and MainActivity against a local HTTP server and then
 * read the posted notifications, alert dialogs and started activities through shadows. Each test
 * registers its paths with serve before starting a check or download, and await polls for the
 * background result. Notification 1001 carries the update offer and 1003 the failure report.
 */
package com.torritia.westermuebles

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Port 0 lets the OS choose a free port. JUnit builds a new instance for each test, so each
     * test gets its own started server, stopped in stopServer.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val apkUrl = url("/app.apk")

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * The handler sends the whole body with a declared length. An empty body gives length 0, which
     * this server treats as chunked output that ends when the stream closes.
     */
    private fun serve(path: String, body: ByteArray, status: Int = 200) = server.createContext(path) { exchange ->
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * The version name is derived from the code, so 3 is announced as "3.0", and the download URL
     * points to /app.apk on the same server.
     */
    private fun serveUpdateJson(versionCode: Int) = serve(
        "/update.json",
        """{"versionCode": $versionCode, "versionName": "$versionCode.0", "downloadUrl": "$apkUrl", "releaseNotes": "Sillas nuevas"}""".toByteArray()
    )

    // The check and the download run on Dispatchers.IO.
    private fun <T : Any> await(value: () -> T?): T {
        // Returns the first non-null value, sleeping 20 ms between tries, and makes one last try
        // after the 10 s deadline before failing.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) value()?.let { return it } ?: Thread.sleep(20)
        return value() ?: throw AssertionError("not seen within 10 s")
    }

    private fun awaitNotification(id: Int): Notification = await { notifications.getNotification(id) }

    /**
     * A missing extra becomes the string "null" and fails the comparison instead of throwing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    private fun signingInfo(signature: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signature))) }

    // The host's package manager can't read APK signatures: the test describes the installed app and the downloaded archive.
    private fun downloadedApk(installedSigner: String, archiveSigner: String): File {
        // This is the path the download is expected to write. Its archive info is registered
        // before the file exists.
        val apk = File(context.cacheDir, "westermuebles-update.apk")
        val packageManager = shadowOf(context.packageManager)
        // Sets the signer reported for the installed app so it can be compared with the archive's
        // signer.
        packageManager.getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo(installedSigner)
        packageManager.setPackageArchiveInfo(
            apk.absolutePath,
            PackageInfo().apply { packageName = context.packageName; signingInfo = signingInfo(archiveSigner) }
        )
        return apk
    }

    private fun acceptUpdateDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-thread tasks posted by the click.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startChecksForUpdatesAndPostsTheUpdateNotification() {
        // No path is registered on the local server here, so the result depends on the update
        // source UpdateManager uses by default.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val notification = awaitNotification(1001)
        assertEquals("Actualización Disponible", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Nueva versión 2.0 disponible", notification.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun newerVersionIsNotifiedDownloadedAndHandedToTheInstaller() {
        serveUpdateJson(3)
        serve("/app.apk", byteArrayOf(1, 2, 3))
        val apk = downloadedApk(installedSigner = "cafe", archiveSigner = "cafe")
        UpdateManager(context, url("/update.json")).checkForUpdates()

        val notification = awaitNotification(1001)
        assertEquals("Nueva versión 3.0 disponible", notification.text(Notification.EXTRA_TEXT))
        // The notification's PendingIntent holds the intent that opens MainActivity in its dialog
        // branch.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(true, dialog.title.contains("3.0"))
        assertEquals("Sillas nuevas", dialog.message)

        acceptUpdateDialog()
        // Earlier started activities are skipped until the installer's ACTION_VIEW intent shows
        // up.
        val installer = await { shadowOf(context).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("content://com.torritia.westermuebles.fileprovider/downloads/westermuebles-update.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertArrayEquals(byteArrayOf(1, 2, 3), apk.readBytes())
        // Waits until notification 1002 is no longer posted.
        await { true.takeIf { notifications.getNotification(1002) == null } }
    }

    @Test
    fun destroyCancelsTheUpdateWork() {
        val info = UpdateManager.UpdateInfo(3, "3.0", apkUrl, "Sillas nuevas")
        val intent = Intent(context, MainActivity::class.java).putExtra("show_update_dialog", true).putExtra("update_info", info)
        // The activity is destroyed before the dialog is accepted, so the click reaches a
        // cleaned-up UpdateManager.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().destroy()

        acceptUpdateDialog()
        // An absence can't be polled for, so the test gives any background work a fixed time
        // instead.
        Thread.sleep(500)
        assertEquals(0, notifications.size())
    }

    @Test
    fun versionNotAboveTheInstalledOneIsNotNotified() {
        serveUpdateJson(1)
        UpdateManager(context, url("/update.json")).checkForUpdates()

        // A version equal to or below the installed one posts nothing, so the test waits for the
        // log line instead.
        await { ShadowLog.getLogsForTag("UpdateManager").find { it.msg == "No updates available" } }
        assertEquals(0, notifications.size())
    }

    @Test
    fun archiveNotSignedLikeTheAppIsDeletedAndReported() {
        serve("/app.apk", byteArrayOf(1, 2, 3))
        val apk = downloadedApk(installedSigner = "cafe", archiveSigner = "beef")
        UpdateManager(context).downloadAndInstallUpdate(UpdateManager.UpdateInfo(3, "3.0", apkUrl, ""))

        assertEquals("Error en la actualización", awaitNotification(1003).text(Notification.EXTRA_TITLE))
        assertFalse(apk.exists())
    }

    @Test
    fun failedDownloadIsReported() {
        serve("/app.apk", ByteArray(0), status = 404)
        UpdateManager(context).downloadAndInstallUpdate(UpdateManager.UpdateInfo(3, "3.0", apkUrl, ""))

        assertEquals("Error en la actualización", awaitNotification(1003).text(Notification.EXTRA_TITLE))
    }
}
