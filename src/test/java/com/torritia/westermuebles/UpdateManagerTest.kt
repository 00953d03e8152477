package com.torritia.westermuebles

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = UpdateServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun versionNotAboveTheInstalledOneIsNotNotified() {
        server.updateJson(1)
        UpdateManager(context, server.url("/update.json")).checkForUpdates()

        await { ShadowLog.getLogsForTag("UpdateManager").find { it.msg == "No updates available" } }
        assertEquals(0, notifications().size())
    }
}
