/*
 * Holds one release's version code and name, plus an optional APK URL and notes.
 */
package ru.mirelia.tv

data class AppVersion(val versionCode: Int, val versionName: String, val apkUrl: String?, val notes: String?)
