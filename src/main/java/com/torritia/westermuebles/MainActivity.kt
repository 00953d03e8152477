/*
 * Entry activity that, on Android 13 and later, asks for the notification permission and then
 * either shows an update dialog for an UpdateInfo carried in its launch intent or starts an update
 * check. The UpdateManager made in onCreate serves the dialog's confirm button and is cleaned up
 * in onDestroy.
 */
package com.torritia.westermuebles

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

class MainActivity : Activity() {

    private lateinit var updateManager: UpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateManager = UpdateManager(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request runs asynchronously and its result is not awaited, so the update check
            // below starts whatever the user answers.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        if (intent.getBooleanExtra("show_update_dialog", false)) {
            // When the flag is true, update_info must hold a serialized UpdateManager.UpdateInfo,
            // or the cast throws.
            @Suppress("DEPRECATION")
            showUpdateDialog(intent.getSerializableExtra("update_info") as UpdateManager.UpdateInfo)
        } else {
            updateManager.checkForUpdates()
        }
    }

    private fun showUpdateDialog(updateInfo: UpdateManager.UpdateInfo) {
        AlertDialog.Builder(this)
            .setTitle("Nueva versión ${updateInfo.versionName}")
            .setMessage(updateInfo.releaseNotes)
            .setPositiveButton("Actualizar") { _, _ -> updateManager.downloadAndInstallUpdate(updateInfo) }
            .setNegativeButton("Más tarde", null)
            .show()
    }

    override fun onDestroy() {
        updateManager.cleanup()
        super.onDestroy()
    }
}
