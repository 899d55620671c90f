/*
 * Runs one native bridge request chosen by an integer action and answers the web caller through
 * host.sendResult, sendOk or sendError, always with the same call and callbackId. Each branch does
 * its own platform work and finishes by sending one reply. Most platform failures are caught and
 * turned into a result field or an error. The branches cover lock task mode, fetching a model
 * file, launching a package install, ending speech recognition or speech output, signing out, and
 * listing image albums and writable calendars. Any action above 8 falls into the calendar listing.
 */
package app.bridge2

import android.content.Intent
import app.obvaro.android.weg.WegDienst
import com.google.firebase.messaging.FirebaseMessaging
import lock.LockTaskState
import org.json.JSONObject
import storage.PrefsEditor
import app.obvaro.internal.ApiClient
import app.obvaro.internal.WidgetHelper
import app.obvaro.internal.WidgetRefreshScheduler
import androidx.webkit.JavaScriptReplyProxy
import app.obvaro.internal.UrlUtils

class BridgeCommand(
    val host: NativeBridge,
    val call: JavaScriptReplyProxy,
    val callbackId: String,
    val action: Int,
) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                // Set false when startLockTask throws, so the reply's angeheftet flag and
                // LockTaskState.isLocked both report whether pinning took effect.
                var bereit = true
                try {
                    host.activity.startLockTask()
                    LockTaskState.isLocked = true
                } catch (_: Exception) {
                    LockTaskState.isLocked = false
                    bereit = false
                }
                host.sendResult(call, callbackId, JSONObject().put("angeheftet", bereit))
            }
            1 -> {
                try { host.activity.stopLockTask() }
                catch (_: Exception) { }
                // Cleared even if stopLockTask failed, so the shared flag treats the pin as gone
                // either way.
                LockTaskState.isLocked = false
                host.sendOk(call, callbackId)
            }
            2 -> {
                val ziel = java.io.File(host.activity.filesDir, "sface_int8.onnx")
                // An existing file over 1000000 bytes counts as set up and skips the download; a
                // smaller or missing file is fetched again.
                val eingerichtet = if (ziel.exists() && ziel.length() > 1000000L) {
                    true
                } else {
                    // The download goes into a separate .teil file and is renamed onto the target
                    // only after the size check, so a cut-off transfer never looks like a finished
                    // model.
                    val tmp = java.io.File(host.activity.filesDir, "sface_int8.onnx.teil")
                    var geladen = false
                    try {
                        val conn = java.net.URL(
                            UrlUtils.portal() + "/api/app/gesichtsmodell"
                        ).openConnection() as java.net.HttpURLConnection
                        conn.connectTimeout = 15000
                        conn.readTimeout = 120000
                        conn.requestMethod = "GET"
                        if (conn.responseCode == 200) {
                            conn.inputStream.use { inp ->
                                tmp.outputStream().use { out -> inp.copyTo(out) }
                            }
                            // renameTo can fail and return false, which becomes the reply; a body
                            // under 1000000 bytes is discarded.
                            if (tmp.length() >= 1000000L) geladen = tmp.renameTo(ziel)
                            else tmp.delete()
                        }
                    } catch (_: Exception) {
                        tmp.delete()
                    }
                    geladen
                }
                host.sendResult(call, callbackId, JSONObject().put("bereit", eingerichtet))
            }
            3 -> {
                val apk = host.updater.apkFile
                // Checks run in order: no downloaded file, then no permission to install packages,
                // then the installer launch itself; each failure reports a grund string instead of
                // throwing.
                val ergebnis = when {
                    apk == null -> JSONObject().put("gestartet", false).put("grund", "keine-datei")
                    !host.updater.context.packageManager.canRequestPackageInstalls() -> {
                        try {
                            // Opens the system screen where the user can let this app install
                            // packages; the reply still says not started, so another request is
                            // needed once permission is granted.
                            host.updater.context.startActivity(Intent(
                                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                android.net.Uri.parse(
                                    "package:" + host.updater.context.packageName)))
                        } catch (_: Exception) {}
                        JSONObject().put("gestartet", false).put("grund", "recht-fehlt")
                    }
                    else -> try {
                        // The file is exposed through a FileProvider whose authority is the
                        // package name plus .dateien, which must match a declared provider or
                        // getUriForFile throws; the read grant lets the installer open the content
                        // URI.
                        val uri = androidx.core.content.FileProvider.getUriForFile(
                            host.updater.context,
                            host.updater.context.packageName + ".dateien", apk)
                        host.updater.context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        })
                        JSONObject().put("gestartet", true)
                    } catch (e: Exception) {
                        JSONObject().put("gestartet", false).put("grund",
                            e.message ?: "installer")
                    }
                }
                host.sendResult(call, callbackId, ergebnis)
            }
            4 -> {
                // Stops listening, takes the recognized text, then clears the partial and final
                // text so the next session starts empty.
                val stt = host.speech
                stt.listening = false
                try { stt.recognizer?.stopListening() } catch (_: Exception) {}
                val text = stt.takeResult()
                stt.partialText = ""
                stt.lastResult = ""
                host.sendResult(call, callbackId, JSONObject().put("wert", text))
            }
            5 -> {
                // Unlike action 4, this discards any result: the texts are cleared, recognition is
                // cancelled, and only ok is sent.
                val stt = host.speech
                stt.listening = false
                stt.partialText = ""
                stt.lastResult = ""
                try { stt.recognizer?.cancel() } catch (_: Exception) {}
                host.sendOk(call, callbackId)
            }
            6 -> {
                // Stops speech output; a missing engine or a failing stop still gets an ok reply.
                try { host.speech.tts?.stop() } catch (_: Exception) {}
                host.sendOk(call, callbackId)
            }
            7 -> {
                // Abmelden: Unterwegs-Dienst stoppen, Push-Token und Gerätekopplung
                // löschen, lokale Daten leeren.
                val app = host.activity.applicationContext
                // The flag is cleared before the stop intent is sent, so code checking
                // WegDienst.running sees the service as off right away.
                WegDienst.running = false
                app.startService(Intent(app, WegDienst::class.java)
                    .setAction("app.obvaro.android.WEG_STOP"))
                WidgetHelper.clearState(app)
                try {
                    FirebaseMessaging.getInstance()
                        .deleteToken()
                } catch (_: Exception) {}
                val prefs = host.deviceStore.prefs as PrefsEditor
                // The server-side pairing is removed only when a device token is stored, and this
                // has to happen before the preferences are cleared below, because clearing deletes
                // the token.
                val token = prefs.getString("geraete_token")
                if (token != null) {
                    ApiClient.request("DELETE", "/api/devices/pair-native", null, token)
                }
                // apply() writes asynchronously; both the bridge preferences and the widget
                // preferences file are emptied.
                prefs.preferences.edit().clear().apply()
                app.getSharedPreferences("obvaro_widget", android.content.Context.MODE_PRIVATE)
                    .edit().clear().apply()
                WidgetRefreshScheduler.refreshWidgetsNow(app)
                host.sendOk(call, callbackId)
            }
            8 -> {
                // Alben der Bildergalerie mit Anzahl der Bilder.
                try {
                    // Keyed by bucket id in insertion order; because rows come newest first,
                    // albums are listed by their most recent image and the first name seen is
                    // kept.
                    val alben = java.util.LinkedHashMap<String, Pair<String, Int>>()
                    val projektion = arrayOf(
                        android.provider.MediaStore.Images.Media.BUCKET_ID,
                        android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                    host.activity.contentResolver.query(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projektion, null, null,
                        android.provider.MediaStore.Images.Media.DATE_ADDED + " DESC"
                    )?.use {
                        while (it.moveToNext()) {
                            // Rows without a bucket id are skipped, and a missing bucket name
                            // falls back to Album.
                            val id = it.getString(0) ?: continue
                            val name = it.getString(1) ?: "Album"
                            val alt = alben[id]
                            // Each row adds one to its album's count, e.g. three images in one
                            // bucket give anzahl 3.
                            alben[id] = Pair(alt?.first ?: name, (alt?.second ?: 0) + 1)
                        }
                    }
                    val liste = org.json.JSONArray()
                    alben.forEach { (id, eintrag) ->
                        liste.put(JSONObject()
                            .put("id", id).put("name", eintrag.first)
                            .put("anzahl", eintrag.second))
                    }
                    host.sendResult(call, callbackId,
                        JSONObject().put("alben", liste))
                } catch (e: Exception) {
                    host.sendError(call, callbackId, "INTERNAL",
                        e.message ?: "Alben nicht lesbar.")
                }
            }
            else -> {
                // Liste der beschreibbaren Kalender.
                try {
                    val liste = org.json.JSONArray()
                    val cursor = host.activity.contentResolver.query(
                        android.provider.CalendarContract.Calendars.CONTENT_URI,
                        arrayOf(
                            android.provider.CalendarContract.Calendars._ID,
                            android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                            android.provider.CalendarContract.Calendars.ACCOUNT_NAME,
                            android.provider.CalendarContract.Calendars.CALENDAR_COLOR,
                            android.provider.CalendarContract.Calendars
                                .CALENDAR_ACCESS_LEVEL),
                        null, null, null)
                    cursor?.use {
                        while (it.moveToNext()) {
                            // Nur beschreibbare Kalender (Lesen+Ändern).
                            if (it.getInt(4) >=
                                android.provider.CalendarContract.Calendars
                                    .CAL_ACCESS_CONTRIBUTOR
                            ) {
                                liste.put(JSONObject()
                                    .put("id", it.getLong(0).toString())
                                    .put("name", it.getString(1) ?: "Kalender")
                                    .put("konto", it.getString(2) ?: "")
                                    .put("farbe", String.format(
                                        "#%06X",
                                        0xFFFFFF and it.getInt(3))))
                            }
                        }
                    }
                    host.sendResult(call, callbackId,
                        JSONObject().put("kalender", liste))
                } catch (e: Exception) {
                    host.sendError(call, callbackId, "INTERNAL",
                        e.message ?: "Kalender nicht lesbar.")
                }
            }
        }
    }
}
