/*
 * Installs a process-wide crash handler at startup that saves the stack trace, capped at 6000
 * characters, then passes the exception to the previous handler or exits with status 10.
 */
package ru.mirelia.tv

import android.app.Application

import java.io.PrintWriter
import java.io.StringWriter

class App : Application() {
  override fun onCreate() {
    super.onCreate()
    // Process-wide crash log: пишем в SharedPreferences последнюю трассу стека крэша.
    val prev = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      try {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        // commit() writes synchronously, so the trace reaches storage before the process dies.
        getSharedPreferences("crash", MODE_PRIVATE).edit()
          .putString("trace", sw.toString().take(6000)).commit()
      } catch (_: Throwable) {}
      prev?.uncaughtException(t, e) ?: System.exit(10)
    }
  }
}
