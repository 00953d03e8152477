package com.torritia.westermuebles

import android.app.AlertDialog
import android.app.Notification
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = UpdateServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun startChecksForUpdatesAndPostsTheUpdateNotification() {
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val notification = awaitNotification(1001)
        assertEquals("Actualización Disponible", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Nueva versión 2.0 disponible", notification.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun newerVersionOnTheServerIsNotifiedAndOpensTheUpdateDialog() {
        server.updateJson(3)
        UpdateManager(context, server.url("/update.json")).checkForUpdates()

        val notification = awaitNotification(1001)
        assertEquals("Nueva versión 3.0 disponible", notification.text(Notification.EXTRA_TEXT))
        val intent = shadowOf(notification.contentIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(true, dialog.title.contains("3.0"))
        assertEquals("Sillas nuevas", dialog.message)
    }

    @Test
    fun destroyCancelsTheUpdateWork() {
        val info = UpdateManager.UpdateInfo(3, "3.0", server.url("/app.apk"), "Sillas nuevas")
        val intent = Intent(context, MainActivity::class.java).putExtra("show_update_dialog", true).putExtra("update_info", info)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().destroy()

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500)
        assertEquals(0, notifications().size())
    }
}
