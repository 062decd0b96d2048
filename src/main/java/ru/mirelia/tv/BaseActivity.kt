package ru.mirelia.tv

import android.content.Context
import android.content.res.Configuration
import androidx.fragment.app.FragmentActivity

/**
 * Базовая Activity. Глобальная масштабировка для телевизоров/приставок: в UI-режиме
 * TV (ProfileActivity.isTv) densityDpi контекста уменьшается на TV_UI_SCALE, поэтому
 * и dp, и sp ужимаются одинаково и пропорционально. На остальных устройствах
 * контекст не меняется.
 */
open class BaseActivity : FragmentActivity() {
    /** Итоговый коэффициент сжатия UI на каждом activity. */
    companion object { const val TV_UI_SCALE = 0.85f }

    override fun attachBaseContext(newBase: Context) {
        if (ProfileActivity.isTv(newBase)) {
            // Copy the configuration so the incoming context's own configuration stays unchanged.
            val config = Configuration(newBase.resources.configuration)
            // Truncates toward zero: 320 dpi becomes 272, and 213 becomes 181 (from 181.05).
            config.densityDpi = (config.densityDpi * TV_UI_SCALE).toInt()
            super.attachBaseContext(newBase.createConfigurationContext(config))
        } else {
            super.attachBaseContext(newBase)
        }
    }
}
