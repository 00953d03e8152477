package com.torritia.westermuebles

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun awaitNotification(id: Int): Notification {
        val deadline = System.currentTimeMillis() + 10_000
        while (notifications.getNotification(id) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return notifications.getNotification(id)!!
    }

    @Test
    fun startChecksForUpdatesAndPostsTheUpdateNotification() {
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val notification = awaitNotification(1001)
        assertEquals("Actualización Disponible", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
