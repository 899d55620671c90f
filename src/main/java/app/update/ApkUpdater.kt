/*
 * Downloads an update APK and checks it before it is installed. downloadApk streams a URL into a
 * file and keeps the file only on a 2xx status and a minimum size. verifyApk then reads the
 * archive's package info and throws unless the package name, the versionCode and the
 * signing-certificate digests all match. Both sides of the signature check go through
 * signatureDigests, so the installed app and the archive are compared as sets of SHA-256 hex
 * strings.
 */
package app.update

import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.bridge2.RangeSearchFunction
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Herunterladen und Prüfen einer Update-APK (Paketname, versionCode, Signatur).
 */
class ApkUpdater(
    val context: Context,
    val listener: RangeSearchFunction,
) {

    val handler = Handler(Looper.getMainLooper())

    @Volatile var ready: Boolean = false

    /**
     * Volatile, so a file set by a background thread is seen by readers on other threads without
     * locking.
     */
    @Volatile var apkFile: File? = null

    companion object {
        /** SHA-256-Digests (hex) der Signaturzertifikate; leer ohne Signaturdaten. */
        fun signatureDigests(info: SigningInfo?): Set<String> {
            if (info == null) return emptySet()
            // With several signers the current signer set is hashed; otherwise the single signer's
            // whole rotation history is hashed, so a rotated key yields more than one digest.
            val signatures = if (info.hasMultipleSigners()) {
                info.getApkContentsSigners()
            } else {
                info.getSigningCertificateHistory()
            }
            if (signatures == null) return emptySet()
            
            val md = MessageDigest.getInstance("SHA-256")
            val list = mutableListOf<String>()
            for (signature in signatures) {
                val digestBytes = md.digest(signature.toByteArray())
                val hexString = buildString {
                    digestBytes.forEach { byte ->
                        // Each byte becomes two lowercase hex digits, e.g. byte -1 gives ff, so
                        // every digest string is 64 characters long.
                        append(String.format("%02x", byte))
                    }
                }
                list.add(hexString)
            }
            return list.toSet()
        }

        /** Lädt [url] nach [target]; Erfolg nur bei 2xx und mindestens 100000 Bytes. */
        fun downloadApk(url: String, target: File): Boolean {
            var ok = false
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 60000
                    instanceFollowRedirects = true
                }
                // On a 4xx or 5xx reply, reading inputStream throws, the catch leaves ok false,
                // and the file is deleted below.
                conn.inputStream.use { input ->
                    FileOutputStream(target).use { fos ->
                        input.copyTo(fos)
                    }
                }
                val code = conn.responseCode
                // Both conditions must hold; e.g. a 200 reply of 5000 bytes still fails because
                // 5000 is under 100000.
                ok = code in 200..299 && target.length() >= 100000
            } catch (_: Exception) {
            }
            if (!ok) target.delete()
            return ok
        }
    }

    /** Prüft eine heruntergeladene APK: Paketname, exakter versionCode und
     *  gleiche Signatur wie die laufende App. Jede Abweichung
     *  → IllegalStateException. */
    fun verifyApk(file: File, expectedVersion: Int) {
        val pm = context.packageManager
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        // GET_SIGNING_CERTIFICATES fills signingInfo for both the archive and the installed
        // package, which the digest comparison needs; a file that cannot be parsed yields null and
        // is reported as apk-unlesbar.
        val info = pm.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("apk-unlesbar")
        if (info.packageName != context.packageName) {
            throw IllegalStateException("fremdes-paket")
        }
        // longVersionCode exists from API 28 on; toInt() keeps only its low 32 bits, which is what
        // the Int expectedVersion is compared against.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION") info.versionCode
        }
        if (versionCode != expectedVersion) throw IllegalStateException("versionCode")
        if (versionCode <= 13) throw IllegalStateException("kein-fortschritt")
        // Signatur: Mengen der SHA-256-Digests müssen gleich sein.
        val mine = signatureDigests(
            pm.getPackageInfo(context.packageName, flags).signingInfo
        )
        val theirs = signatureDigests(info.signingInfo)
        if (mine != theirs) throw IllegalStateException("fremde-signatur")
    }
}
