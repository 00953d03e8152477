/*
 * Checks a remote JSON description of the newest release against the installed version code. When
 * the remote code is higher, it posts a notification that opens MainActivity with the release
 * details. A later call to downloadAndInstallUpdate fetches the APK, compares its signing
 * certificates with the installed app's and hands it to the system installer. All network and file
 * work runs in one private IO coroutine scope, and each step reports progress or failure through
 * notifications on one channel, which the constructor creates before anything is posted.
 */
package com.torritia.westermuebles

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.InputStreamReader
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * fetchUpdateInfo reads updateUrl on every check, so callers can point it at their own endpoint.
 */
class UpdateManager(
    private val context: Context,
    private val updateUrl: String = "https://raw.githubusercontent.com/tu-usuario/westermuebles-updates/main/update.json"
) {

    private val notificationManager = NotificationManagerCompat.from(context)
    /**
     * SupervisorJob stops a failure in one launched job from cancelling the others, and both
     * public entry points also catch their own exceptions.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The three notification IDs are distinct, so the update, download and error notifications can
     * show together. Posting again with the same ID replaces the earlier notification.
     */
    companion object {
        private const val CHANNEL_ID = "update_channel"
        private const val NOTIFICATION_ID = 1001
        private const val DOWNLOAD_NOTIFICATION_ID = 1002
        private const val ERROR_NOTIFICATION_ID = 1003
    }

    // URLs de tu repositorio
    private val apkUrl = "https://github.com/tu-usuario/westermuebles/releases/download/latest/app-release.apk"

    /**
     * Serializable so it can travel as an Intent extra in showUpdateNotification.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val releaseNotes: String
    ) : Serializable

    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions the compat builder ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Actualizaciones",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificaciones de actualizaciones de la aplicación"
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun checkForUpdates() {
        scope.launch {
            try {
                Log.d("UpdateManager", "Checking for updates...")
                val updateInfo = fetchUpdateInfo()
                val currentVersionCode = getCurrentVersionCode()

                Log.d("UpdateManager", "Current version: $currentVersionCode, Available: ${updateInfo.versionCode}")

                // The comparison is strictly greater, so an equal code counts as up to date.
                if (updateInfo.versionCode > currentVersionCode) {
                    Log.d("UpdateManager", "Update available: ${updateInfo.versionName}")
                    showUpdateNotification(updateInfo)
                } else {
                    Log.d("UpdateManager", "No updates available")
                }
            } catch (e: Exception) {
                Log.e("UpdateManager", "Error checking updates: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Sources are tried in order: the remote URL, then the bundled asset, then a built-in record
     * with version code 2. Every failure is caught, so this returns a value instead of throwing.
     * When neither source can be read, an installed version code of 1 still sees an update.
     */
    private suspend fun fetchUpdateInfo(): UpdateInfo = withContext(Dispatchers.IO) {
        return@withContext try {
            // Intentar obtener desde GitHub
            val url = URL(updateUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "WesterMuebles-Android/1.0")

            // HttpURLConnection throws when reading the body of an error response such as 404, so
            // that case also reaches the asset fallback.
            val jsonString = InputStreamReader(connection.inputStream).readText()
            parseUpdateInfo(jsonString)
        } catch (e: Exception) {
            Log.e("UpdateManager", "Error fetching from URL: ${e.message}")
            // Fallback: intentar cargar desde assets
            try {
                val jsonString = InputStreamReader(context.assets.open("update-config.json")).readText()
                parseUpdateInfo(jsonString)
            } catch (e2: Exception) {
                Log.e("UpdateManager", "Error loading from assets: ${e2.message}")
                // Retornar información por defecto si todo falla
                UpdateInfo(
                    versionCode = 2,
                    versionName = "1.1",
                    downloadUrl = apkUrl,
                    releaseNotes = "Nueva versión con mejoras y correcciones"
                )
            }
        }
    }

    /**
     * Each field that is missing, or not in a form extractJsonValue accepts, falls back to its own
     * default. For example, a versionCode of "abc" becomes 2 while the other fields keep their
     * parsed values.
     */
    private fun parseUpdateInfo(json: String): UpdateInfo {
        // Parseo simple sin dependencias adicionales
        val versionCode = extractJsonValue(json, "versionCode")?.toIntOrNull() ?: 2
        val versionName = extractJsonValue(json, "versionName") ?: "1.1"
        val downloadUrl = extractJsonValue(json, "downloadUrl") ?: apkUrl
        val releaseNotes = extractJsonValue(json, "releaseNotes") ?: "Nueva versión disponible"

        return UpdateInfo(versionCode, versionName, downloadUrl, releaseNotes)
    }

    private fun extractJsonValue(json: String, key: String): String? {
        // Matches the first occurrence of the key anywhere in the text. The value must be either a
        // quoted string of at least one character with no quotes inside, or a run of digits. For
        // {"versionCode": 7} the group is 7; for "versionName": "1.2" the group is "1.2", and trim
        // strips the quotes to 1.2. An empty string or a value with an escaped quote does not
        // match and yields null.
        val pattern = "\"$key\"\\s*:\\s*(\"[^\"]+\"|\\d+)".toRegex()
        return pattern.find(json)?.groupValues?.get(1)?.trim('"')
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // toInt keeps only the low 32 bits of the long code, which drops any versionCodeMajor
            // part.
            PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            1
        }
    }

    private fun showUpdateNotification(updateInfo: UpdateInfo) {
        // Intent para abrir la app y mostrar dialog
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TASK replaces any existing task of the app, so MainActivity starts fresh and
            // reads the extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("show_update_dialog", true)
            putExtra("update_info", updateInfo)
        }

        // FLAG_UPDATE_CURRENT with request code 0 overwrites the extras of an existing pending
        // intent, so a tap always delivers the latest UpdateInfo. FLAG_IMMUTABLE is required for
        // apps targeting Android 12 and above.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Actualización Disponible")
            .setContentText("Nueva versión ${updateInfo.versionName} disponible")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // The fixed ID means repeated checks replace this notification instead of stacking new
        // ones.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    fun downloadAndInstallUpdate(updateInfo: UpdateInfo) {
        scope.launch {
            try {
                // Mostrar notificación de descarga
                showDownloadNotification()

                val apkFile = downloadApk(updateInfo.downloadUrl)
                // On a mismatch the downloaded file is removed. The exception thrown next is
                // caught below like any download failure and shows the error notification.
                if (!hasSameSigner(apkFile)) {
                    apkFile.delete()
                    throw SecurityException("La firma del APK no coincide con la de la aplicación instalada")
                }
                installApk(apkFile)
            } catch (e: Exception) {
                e.printStackTrace()
                showErrorNotification()
            }
        }
    }

    private fun showDownloadNotification() {
        // The notification is ongoing, so the user cannot swipe it away. installApk cancels it
        // once the installer has been started.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Descargando actualización...")
            .setContentText("Por favor espera")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)

        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build())
    }

    private suspend fun downloadApk(url: String): File = withContext(Dispatchers.IO) {
        val urlConnection = URL(url).openConnection() as HttpURLConnection
        urlConnection.connect()

        val inputStream = urlConnection.inputStream
        val outputDir = context.cacheDir
        // The file name is fixed, so each download overwrites the previous one.
        val outputFile = File(outputDir, "westermuebles-update.apk")

        outputFile.outputStream().use { output ->
            inputStream.copyTo(output)
        }

        return@withContext outputFile
    }

    /**
     * Returns true only when the archive parses, has the same package name and its certificates
     * cover the installed app's. An empty installed list counts as no match.
     */
    private fun hasSameSigner(apkFile: File): Boolean {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != context.packageName) return false
            val info = archive.signingInfo ?: return false
            // With one signer, signingCertificateHistory includes earlier certificates from key
            // rotation, so containsAll accepts an APK whose lineage includes the installed
            // certificate. With several signers, the current set must include every installed one.
            val archiveSigners = (if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory)
                .map { it.toCharsString() }
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val installedSigners = installed.signingInfo?.apkContentsSigners?.map { it.toCharsString() }.orEmpty()
            installedSigners.isNotEmpty() && archiveSigners.containsAll(installedSigners)
        } else {
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return false
            if (archive.packageName != context.packageName) return false
            @Suppress("DEPRECATION")
            val archiveSigners = archive.signatures?.map { it.toCharsString() }.orEmpty()
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val installedSigners = installed.signatures?.map { it.toCharsString() }.orEmpty()
            // Before API 28 there is no rotation history, so the two sets must match exactly,
            // ignoring order.
            installedSigners.isNotEmpty() && archiveSigners.toSet() == installedSigners.toSet()
        }
    }

    private fun installApk(apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // getUriForFile throws unless a provider with this authority is set up to share
            // cacheDir. That exception reaches the catch in downloadAndInstallUpdate.
            setDataAndType(
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile),
                "application/vnd.android.package-archive"
            )
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Grants the installer read access to the content URI it receives.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(intent)
        notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID)
    }

    private fun showErrorNotification() {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Error en la actualización")
            .setContentText("No se pudo descargar la actualización")
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        notificationManager.notify(ERROR_NOTIFICATION_ID, builder.build())
    }

    fun cleanup() {
        // Cancels running checks and downloads. A cancelled scope starts no new work, so any later
        // check needs a new UpdateManager.
        scope.cancel()
    }
}
