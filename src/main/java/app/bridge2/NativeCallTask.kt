/*
 * Runs one request from the web page's JavaScript bridge, with the integer action choosing the
 * work. Action 0 speaks text, 1 saves Base64 data to the public Downloads, and 2 stores login data
 * and pairs the device with the portal. Actions 3 and 4 list recently added gallery media, and any
 * other value starts speech recognition. Every branch replies through the plugin's sendOk,
 * sendResult or sendError, addressed by the reply proxy and callbackId. The speech branches share
 * state in plugin.speech, and pairing state persists between calls in the plugin's device
 * preferences.
 */
package app.bridge2

import android.content.ContentUris
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.webkit.CookieManager
import androidx.webkit.JavaScriptReplyProxy
import app.obvaro.internal.ApiClient
import app.obvaro.internal.UrlUtils
import app.obvaro.internal.WidgetRefreshScheduler
import netz.ApiResponse
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import speech.TtsInitListener
import storage.PrefsEditor
import alarm.AlarmAckTask

/**
 * The private primary constructor holds all fields, and the public constructors only reorder
 * parameters. callbackId is nullable in the signature, but every branch dereferences it with !!,
 * so it must be set for any action.
 */
class NativeCallTask private constructor(val plugin: NativeBridge, val call: JavaScriptReplyProxy, val callbackId: String?, val args: JSONObject, val action: Int) : Runnable {

    constructor(args: JSONObject, plugin: NativeBridge, call: JavaScriptReplyProxy, callbackId: String?, action: Int) :
        this(plugin, call, callbackId, args, action)

    /**
     * Without an explicit action the task defaults to 1, saving a file.
     */
    constructor(plugin: NativeBridge, call: JavaScriptReplyProxy, callbackId: String?, args: JSONObject) :
        this(plugin, call, callbackId, args, 1)

    constructor(plugin: NativeBridge, args: JSONObject, call: JavaScriptReplyProxy, callbackId: String?, action: Int) :
        this(plugin, call, callbackId, args, action)

    override fun run() {
        when (action) {
            0 -> {
                val hilfe = plugin.speech
                val text = args.optString("text")
                // The "de-DE" fallback applies only when the key is missing; an empty "sprache" is
                // blank and gets the same default at the next check.
                val sprache = args.optString("sprache", "de-DE")
                if (!text.isBlank()) {
                    val aufgabe = AlarmAckTask(hilfe, if (!sprache.isBlank()) sprache else "de-DE", text, 1)
                    // Sprachausgabe erst nach Initialisierung der Engine; sonst Engine anlegen.
                    if (hilfe.ttsReady) {
                        aufgabe.execute()
                    } else if (hilfe.tts == null) {
                        hilfe.tts = TextToSpeech(hilfe.context, TtsInitListener(hilfe, aufgabe))
                    } else {
                        // The engine is still starting or failed to start: this text is not spoken.
                        plugin.sendError(call, callbackId!!, "INTERNAL", "Sprachausgabe nicht bereit.")
                        return
                    }
                }
                // Blank text skips speech entirely but still answers ok.
                plugin.sendOk(call, callbackId!!)
            }
            1 -> {
                // Auf Android: Eintrag in den System-Downloads (MediaStore auf Android 10+).
                val kennung = callbackId!!
                try {
                    val rohName = args.optString("name")
                    // Path and reserved characters become underscores, so "a/b:c.txt" is saved as
                    // "a_b_c.txt"; a missing or blank name falls back to "beispiel-datei".
                    val name = (if (rohName.isBlank()) "beispiel-datei" else rohName).replace("[/\\\\:*?\"<>|]".toRegex(), "_")
                    val mime = args.optString("mime").let { if (it.isBlank()) "application/octet-stream" else it }
                    // Malformed Base64 throws here, and the catch turns it into an INTERNAL error
                    // carrying the exception message.
                    val bytes = Base64.decode(args.optString("daten"), Base64.DEFAULT)
                    val ctx = plugin.activity
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val werte = ContentValues()
                        werte.put(MediaStore.Downloads.DISPLAY_NAME, name)
                        werte.put(MediaStore.Downloads.MIME_TYPE, mime)
                        // A null Uri from insert is turned into an exception, so the caller gets
                        // an error reply instead of a success.
                        val ziel = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, werte)
                            ?: throw IllegalStateException("MediaStore verweigert")
                        ctx.contentResolver.openOutputStream(ziel)?.use { it.write(bytes) }
                    } else {
                        // Before Android 10 the file is written straight into the public Downloads
                        // directory, and FileOutputStream replaces any existing file with the same
                        // name.
                        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        downloads.mkdirs()
                        FileOutputStream(File(downloads, name)).use { it.write(bytes) }
                    }
                    plugin.sendResult(call, kennung, JSONObject().put("wert", true))
                } catch (e: Exception) {
                    plugin.sendError(call, kennung, "INTERNAL", e.message ?: "Speichern fehlgeschlagen.")
                }
            }
            2 -> {
                // The portal cookie is read up front but used only for the pairing POST below.
                val cookie = CookieManager.getInstance().getCookie(UrlUtils.portal())
                val userId = args.optString("userId")
                val familySlug = args.optString("familySlug")
                val refreshToken = args.optString("refreshToken")
                val prefs = plugin.deviceStore.prefs as PrefsEditor
                // These three values are stored on every call, whatever the pairing outcome.
                prefs.putString("refresh_token", refreshToken)
                prefs.putString("user_id", userId)
                prefs.putString("family_slug", familySlug)
                val geraeteToken = prefs.getString("geraete_token")
                val gekoppeltFuer = prefs.getString("user_id_gekoppelt")
                var gekoppelt = true
                // Gerät neu koppeln, wenn kein Token existiert oder es einem anderen Nutzer gehört.
                if (geraeteToken == null || gekoppeltFuer != userId) {
                    // An existing token that belongs to another user is first deleted on the
                    // server and then removed locally; the DELETE response is not checked.
                    if (geraeteToken != null) {
                        ApiClient.request("DELETE", "/api/devices/pair-native", null, geraeteToken)
                        prefs.preferences.edit().remove("geraete_token").apply()
                    }
                    var hersteller: String = Build.MANUFACTURER
                    // Only the first letter is upper-cased, so "acme" becomes "Acme".
                    if (hersteller.length > 0) {
                        hersteller = hersteller[0].toString().uppercase(Locale.ROOT) + hersteller.substring(1)
                    }
                    val modell: String = Build.MODEL
                    // If the model already starts with the manufacturer, ignoring case, it is used
                    // alone, so "acme X1" is not doubled to "Acme acme X1".
                    val geraet = JSONObject()
                        .put("name", if (!modell.startsWith(hersteller, ignoreCase = true)) "$hersteller $modell" else modell)
                        .put("plattform", "android").put("appVersion", "0.7.5")
                    var antwort: ApiResponse? = null
                    // Without a cookie no request is made, antwort stays null, and the result is
                    // reported as not paired.
                    if (cookie != null && !cookie.isBlank()) {
                        var verbindung: HttpURLConnection? = null
                        antwort = try {
                            val v = URL(UrlUtils.portal() + "/api/devices/pair-native").openConnection() as HttpURLConnection
                            verbindung = v
                            v.requestMethod = "POST"
                            v.connectTimeout = 10000
                            v.readTimeout = 15000
                            v.doOutput = true
                            v.setRequestProperty("Content-Type", "application/json")
                            v.setRequestProperty("Cookie", cookie)
                            v.setRequestProperty("Origin", UrlUtils.portal())
                            v.setRequestProperty("User-Agent", "BeispielApp/0.7.5")
                            v.outputStream.use { it.write(geraet.toString().toByteArray(Charsets.UTF_8)) }
                            val code = v.responseCode
                            // Non-2xx codes read the error stream; if that stream is null, the
                            // body becomes "".
                            val strom = if (code in 200..299) v.inputStream else v.errorStream
                            val text = strom?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                            ApiResponse(code, text)
                        } catch (e: Exception) {
                            null
                        } finally {
                            // The connection is stored before any later step can throw, so it is
                            // disconnected on both success and failure.
                            verbindung?.disconnect()
                        }
                    }
                    // The token is taken from the body's "token" field, and a body that is not
                    // JSON counts as no token. A missing or blank value means pairing failed and
                    // nothing is stored.
                    val token = antwort?.let {
                        try {
                            JSONObject(it.body)
                        } catch (e: Exception) {
                            null
                        }
                    }?.optString("token")
                    val neuesToken = if (token != null && !token.isBlank()) token else null
                    if (neuesToken == null) {
                        gekoppelt = false
                    } else {
                        // Storing the token together with the user it was paired for lets the
                        // check above skip re-pairing on the next call for the same user.
                        prefs.putString("geraete_token", neuesToken)
                        prefs.putString("user_id_gekoppelt", userId)
                    }
                }
                // Widgets are refreshed whenever the device counts as paired, including when it
                // was already paired before this call.
                if (gekoppelt) WidgetRefreshScheduler.refreshWidgetsNow(plugin.activity.applicationContext)
                plugin.sendResult(call, callbackId!!, JSONObject().put("gekoppelt", gekoppelt))
            }
            3 -> {
                try {
                    // MediaStore DATE_ADDED is in seconds, so seitMs 90500 becomes 90 and only
                    // items added at second 91 or later match.
                    val seit = args.optLong("seitMs") / 1000L
                    // A missing limit gives 25, and values are clamped, so 0 becomes 1 and 500
                    // becomes 100.
                    val grenze = args.optInt("limit", 25).coerceIn(1, 100)
                    var ergebnis = JSONArray()
                    val uri = MediaStore.Files.getContentUri("external")
                    // Nur Bild/Video — niemals Dokumente oder Audio.
                    val spalten = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.DATE_TAKEN, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE)
                    // The OR is wrapped in parentheses at the query below because AND binds
                    // tighter, so without them the date filter would apply only to videos.
                    val sel = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    // Rows are sorted oldest first, and the loop stops after grenze entries, so
                    // with 40 matches and limit 25 only the 25 earliest come back.
                    plugin.activity.contentResolver.query(uri, spalten, "($sel) AND ${MediaStore.Files.FileColumns.DATE_ADDED} > ?",
                        arrayOf(seit.toString()), MediaStore.Images.ImageColumns.DATE_ADDED + " ASC")?.use { c ->
                        while (c.moveToNext() && ergebnis.length() < grenze) {
                            // Column indices follow the order of spalten: 0 id, 1 name, 2 date
                            // taken, 3 date added, 4 size, 5 media type, 6 MIME type.
                            val medienId = c.getLong(0)
                            val video = c.getInt(5) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                            // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds. When
                            // DATE_TAKEN is 0 or less, DATE_ADDED × 1000 is used instead, so 120
                            // becomes 120000.
                            val dateTaken = c.getLong(2).takeIf { it > 0 } ?: c.getLong(3) * 1000L
                            // datumMs is whole seconds × 1000, so passing a returned 120000 back
                            // as seitMs excludes every item added in second 120.
                            ergebnis.put(JSONObject()
                                .put("ref", ContentUris.withAppendedId(uri, medienId).toString())
                                .put("name", c.getString(1) ?: if (video) "video.mp4" else "foto.jpg")
                                .put("datumMs", c.getLong(3) * 1000L)
                                .put("aufgenommenMs", dateTaken).put("bytes", c.getLong(4))
                                .put("art", if (video) "video" else "bild")
                                .put("mime", c.getString(6) ?: ""))
                        }
                    }
                    plugin.sendResult(call, callbackId!!, JSONObject().put("medien", ergebnis))
                } catch (e: Exception) {
                    plugin.sendError(call, callbackId!!, "INTERNAL", e.message ?: "Galerie nicht lesbar.")
                }
            }
            4 -> {
                try {
                    val seit = args.optLong("seitMs") / 1000L
                    val grenze = args.optInt("limit", 25).coerceIn(1, 100)
                    // This reads the request's args, because the local list that shadows it is
                    // declared further down.
                    val alben = args.optJSONArray("alben")
                    val zahl = alben?.length() ?: 0
                    val bucketIds = ArrayList<String>()
                    // Blank entries are dropped, so ["7", "", "9"] yields bucket ids 7 and 9; a
                    // missing or empty array means no album filter.
                    for (i in 0 until zahl) {
                        val id = alben?.optString(i)
                        if (id != null && !id.isBlank()) bucketIds.add(id)
                    }
                    val spalten = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE)
                    var sel = MediaStore.Images.Media.DATE_ADDED + " > ?"
                    // From here on in this branch, args is the list of selection arguments, with
                    // the cutoff first so it matches the first placeholder.
                    val args = ArrayList<String>(); args.add(seit.toString())
                    if (bucketIds.isNotEmpty()) {
                        // Ein Platzhalter je Album; die IDs selbst gehen als Argumente mit.
                        sel += " AND " + MediaStore.Images.Media.BUCKET_ID + " IN (" +
                            bucketIds.joinToString(",") { "?" } + ")"
                        args.addAll(bucketIds)
                    }
                    var ergebnis = JSONArray()
                    // With ids 7 and 9 the selection ends in "IN (?,?)" with arguments [seit, "7",
                    // "9"]. Results are images only, limited and ordered as in action 3.
                    plugin.activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, spalten, sel, args.toTypedArray(),
                        MediaStore.Images.ImageColumns.DATE_ADDED + " ASC")?.use { c ->
                        while (c.moveToNext() && ergebnis.length() < grenze) {
                            val id = c.getLong(0)
                            val dateTaken = c.getLong(2).takeIf { it > 0 } ?: c.getLong(3) * 1000L
                            ergebnis.put(JSONObject()
                                .put("ref", ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString())
                                .put("name", c.getString(1) ?: "foto.jpg")
                                .put("datumMs", c.getLong(3) * 1000L)
                                .put("aufgenommenMs", dateTaken).put("bytes", c.getLong(4)))
                        }
                    }
                    plugin.sendResult(call, callbackId!!, JSONObject().put("fotos", ergebnis))
                } catch (e: Exception) {
                    plugin.sendError(call, callbackId!!, "INTERNAL", e.message ?: "Galerie nicht lesbar.")
                }
            }
            else -> {
            val hilfe = plugin.speech
            val sprache = args.optString("sprache", "de-DE")
            val kontext = hilfe.context
            // Devices without a recognition service get an UNSUPPORTED error, and the shared
            // speech state is left unchanged.
            if (!android.speech.SpeechRecognizer.isRecognitionAvailable(kontext)) {
                plugin.sendError(call, callbackId!!, "UNSUPPORTED", "Keine Spracherkennung auf diesem Gerät.")
            } else {
                // The language and the stored texts are reset before listening starts, so results
                // from an earlier session are not carried over.
                hilfe.language = if (!sprache.isBlank()) sprache else "de-DE"
                hilfe.partialText = ""
                hilfe.lastResult = ""
                hilfe.listening = true
                // Any previous recognizer is destroyed before a new one is created, so only one
                // recognizer stays attached to the shared listener.
                hilfe.recognizer?.destroy()
                val erkenner = android.speech.SpeechRecognizer.createSpeechRecognizer(kontext)
                erkenner.setRecognitionListener(hilfe.recognitionListener)
                hilfe.recognizer = erkenner
                hilfe.startListening()
                // The ok reply confirms only that listening has started; recognized text is not
                // part of this reply.
                plugin.sendOk(call, callbackId!!)
            } }
        }
    }
}
