package ru.mirelia.tv

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope

/**
 * Стартовая активити: показывает сохранённый крашлог, решает TV или телефон
 * и перебрасывает на нужный UI.
 */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Показываем крашлог прошлого запуска, если он сохранён
        val crash = getSharedPreferences("crash", MODE_PRIVATE).getString("trace", null)
        val dialog = if (crash != null) {
            // Removed before the dialog, so each trace is shown only once.
            getSharedPreferences("crash", MODE_PRIVATE).edit().remove("trace").apply()
            AlertDialog.Builder(this)
                .setTitle("Приложение падало — пришли это разработчику")
                .setMessage(crash.take(2500))
                .setPositiveButton("Ок", null).show()
        } else null

        // Runs before the branch, so it runs on both the phone and TV paths.
        Api.init(this)

        // Не TV — уходим на телефонный UI; показанный крашлог сперва закрывают.
        if (!ProfileActivity.isTv(this)) {
            val toPhone = {
                startActivity(Intent(this, PhoneMainActivity::class.java))
                // finish drops this activity so Back does not return to it.
                finish()
            }
            if (dialog != null) dialog.setOnDismissListener { toPhone() } else toPhone()
            return
        }
        setContentView(R.layout.activity_main)
        // Attached after setContentView so contentBox exists and is used as the container.
        LoaderOverlay.attach(this)

        // Проверка обновлений при старте.
        UpdateManager.checkOnStart(this, lifecycleScope)
    }
}
