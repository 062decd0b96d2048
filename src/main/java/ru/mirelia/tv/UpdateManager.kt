/*
 * Checks the server for a newer build and guides the user through installing it. checkOnStart
 * fetches version info and calls offer only when there is a higher version code, a URL, and an
 * activity that is not finishing. offer shows a dialog whose update button calls download.
 * download saves the APK into the cache behind a progress dialog, then hands the file to the
 * system package installer through a FileProvider URI. All of this runs in the caller's coroutine
 * scope.
 */
package ru.mirelia.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Проверка новой версии при старте: предложение, скачивание APK в кэш с прогрессом
 * и передача файла системному установщику через FileProvider.
 */
object UpdateManager {

    /**
     * Returns silently on a null answer, an equal or lower version code, a null or blank URL, or a
     * finishing activity.
     */
    fun checkOnStart(activity: Activity, scope: CoroutineScope) {
        scope.launch {
            val info = Api.versionInfo() ?: return@launch
            val url = info.apkUrl
            if (info.versionCode <= BuildConfig.VERSION_CODE || url.isNullOrBlank()) return@launch
            // Checked after the network call, because the activity can close while the request is
            // in flight.
            if (activity.isFinishing) return@launch
            offer(activity, scope, info, url)
        }
    }

    /**
     * Notes are hidden when null or blank. Focus moves to the update button after show, so
     * pressing OK on a remote accepts the update.
     */
    private fun offer(a: Activity, scope: CoroutineScope, info: AppVersion, url: String) {
        val v = a.layoutInflater.inflate(R.layout.dialog_update, null)
        val dlg = AlertDialog.Builder(a).setView(v).create()
        v.findViewById<TextView>(R.id.dlgTitle).text = "Доступно обновление"
        v.findViewById<TextView>(R.id.dlgVer).text = "Версия ${info.versionName}"
        val notes = v.findViewById<TextView>(R.id.dlgNotes)
        if (info.notes.isNullOrBlank()) notes.visibility = View.GONE else notes.text = info.notes
        v.findViewById<View>(R.id.btnUpdate).setOnClickListener {
            dlg.dismiss()
            download(a, scope, url)
        }
        v.findViewById<View>(R.id.btnLater).setOnClickListener { dlg.dismiss() }
        dlg.show()
        v.findViewById<View>(R.id.btnUpdate).requestFocus()
    }

    /**
     * The progress dialog cannot be cancelled, so it stays until the download ends. The APK always
     * goes to update/update.apk in the cache, and any old file there is deleted first.
     */
    private fun download(a: Activity, scope: CoroutineScope, url: String) {
        val v = a.layoutInflater.inflate(R.layout.dialog_update_progress, null)
        val bar = v.findViewById<ProgressBar>(R.id.dlgBar)
        val pct = v.findViewById<TextView>(R.id.dlgPct)
        val mb = v.findViewById<TextView>(R.id.dlgMb)
        val dlg = AlertDialog.Builder(a).setView(v).setCancelable(false).create()
        dlg.show()
        val file = File(File(a.cacheDir, "update").apply { mkdirs() }, "update.apk")
        // Largest byte count displayed so far. It starts at -1 so that the first callback is
        // shown, even one reporting zero.
        var shown = -1L
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                file.delete()
                // Прогресс приходит из нескольких IO-потоков; на экран — только больший done.
                downloadFile(file, Api.abs(url) ?: url) { done, total ->
                    a.runOnUiThread {
                        // Callbacks can arrive out of order. Smaller counts are skipped so the bar
                        // never moves backwards.
                        if (done > shown) {
                            shown = done
                            // A total of zero or less means the size is unknown. The bar then
                            // becomes indeterminate and only the megabytes received so far are
                            // shown.
                            bar.isIndeterminate = total <= 0
                            if (total > 0) {
                                // Example: 52428800 of 104857600 bytes gives 50% and 50.0 / 100.0
                                // МБ.
                                val p = (done * 100 / total).toInt()
                                bar.progress = p
                                pct.text = "$p%"
                                mb.text = "%.1f / %.1f МБ".format(done / 1048576.0, total / 1048576.0)
                            } else {
                                pct.text = ""
                                mb.text = "%.1f МБ".format(done / 1048576.0)
                            }
                        }
                    }
                }
            }
            dlg.dismiss()
            if (!ok) {
                Toast.makeText(a, "Не удалось скачать обновление", Toast.LENGTH_LONG).show()
                return@launch
            }
            try {
                // The authority must match the FileProvider declared for this application id. Any
                // failure to build the URI or to start the installer turns into a toast.
                val uri = FileProvider.getUriForFile(a, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
                a.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: Exception) {
                Toast.makeText(a, "Не удалось открыть установщик", Toast.LENGTH_LONG).show()
            }
        }
    }
}
