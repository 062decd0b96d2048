/*
 * Runs the sign-in and sign-up screen: it picks a TV or regular layout, checks the fields, calls
 * Api login, register or the Telegram flow inside lifecycleScope coroutines, and on success shows
 * a toast, sets RESULT_OK and finishes. regMode decides which path the submit button takes and
 * which extra fields are visible. tgPolling stops a second Telegram polling loop from starting
 * while one runs. When a login hits the device limit, a dialog retries it with the chosen session
 * id, and it opens again if the limit persists.
 */
package ru.mirelia.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import coil.load

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    /**
     * False means login mode; toggleMode flips it and doSubmit reads it.
     */
    private var regMode = false
    /**
     * Every exit of the Telegram coroutine clears this flag before it shows an error, finishes or
     * restarts.
     */
    private var tgPolling = false

    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var error: TextView
    private lateinit var submit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        // Views that only one layout may have are looked up with ?. so that absent ones are
        // skipped.
        setContentView(if (ProfileActivity.isTv(this)) R.layout.activity_login_tv else R.layout.activity_login)
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        error = findViewById(R.id.error)
        submit = findViewById(R.id.submit)

        // The keyboard's Done action submits like the button; returning true consumes the action.
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doSubmit(); true } else false
        }

        bindEye(R.id.eyePass, password)
        findViewById<EditText>(R.id.password2)?.let { bindEye(R.id.eyePass2, it) }

        submit.setOnClickListener { doSubmit() }
        findViewById<Button>(R.id.tgBtn)?.setOnClickListener { doTgLogin() }
        findViewById<TextView>(R.id.btnMode)?.setOnClickListener { toggleMode() }
    }

    private fun bindEye(eyeId: Int, edit: EditText) {
        findViewById<ImageView>(eyeId)?.let { eye ->
            eye.setOnClickListener {
                // A null transformation means the text is shown plainly, so show is true while the
                // text is masked. Tapping then unmasks it and sets ic_eye_off.
                val show = edit.transformationMethod != null
                edit.transformationMethod =
                    if (show) null else PasswordTransformationMethod.getInstance()
                eye.setImageResource(
                    if (show) R.drawable.ic_eye_off else R.drawable.ic_eye
                )
                // Puts the cursor back at the end of the text after the swap.
                edit.setSelection(edit.text.length)
            }
        }
    }

    private fun toggleMode() {
        regMode = !regMode
        // Prefers the wrapper box so the whole row hides, and falls back to the field itself.
        val p2 = findViewById<View>(R.id.password2Box) ?: findViewById(R.id.password2)
        val em = findViewById<EditText>(R.id.email)
        val vis = if (regMode) View.VISIBLE else View.GONE
        p2?.visibility = vis; em?.visibility = vis
        submit.setText(if (regMode) R.string.sign_up else R.string.sign_in)
        findViewById<TextView>(R.id.btnMode)?.setText(if (regMode) R.string.mode_login else R.string.mode_register)
        // Hides any error left over from the other mode.
        error.visibility = View.GONE
    }

    private fun doSubmit() { if (regMode) doRegister() else doLogin() }

    private fun doRegister() {
        val u = username.text.toString().trim()
        val p = password.text.toString()
        val p2 = findViewById<EditText>(R.id.password2)?.text.toString()
        val e = findViewById<EditText>(R.id.email)?.text.toString().trim()
        // Both checks run before any network call; password2 must equal password exactly.
        if (u.isEmpty() || p.isEmpty()) { showError("Введите логин и пароль"); return }
        if (p != p2) { showError("Пароли не совпадают"); return }
        submit.isEnabled = false; error.visibility = View.GONE
        lifecycleScope.launch {
            // A blank email is sent as null, not as an empty string.
            when (val r = Api.register(u, e.ifBlank { null }, p)) {
                is LoginResult.Ok -> finishOk(r.user.username)
                is LoginResult.DeviceLimit -> {}
                is LoginResult.Fail -> { submit.isEnabled = true; showError(r.message) }
            }
        }
    }

    // вход через Telegram: QR и ссылка, затем опрос состояния
    private fun doTgLogin() {
        // Ignores taps while a polling loop is already running.
        if (tgPolling) return
        // Returns before setting the flag if the layout has no Telegram panel.
        val panel = findViewById<View>(R.id.tgPanel) ?: return
        val qr = findViewById<ImageView>(R.id.tgQr)
        val hint = findViewById<TextView>(R.id.tgHint)
        tgPolling = true; error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val start = Api.tgNew()
                if (start == null) { tgPolling = false; showError("Telegram-вход временно недоступен"); return@launch }
                val (nonce, link) = start
                qr?.load(Api.tgQrUrl(nonce))
                panel.visibility = View.VISIBLE
                hint?.requestFocus()
                // сразу же открываем ссылку
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                // 150 rounds × 2000 ms = 300 s of polling.
                repeat(150) { // ~5 мин
                    delay(2000)
                    // A null poll result skips to the next round, like continue.
                    val r = Api.tgPoll(nonce) ?: return@repeat
                    // On expired, the flag is cleared first, because otherwise the guard at the
                    // top of doTgLogin would return instead of starting over with a new nonce.
                    when (r.optString("state")) {
                        "expired" -> { tgPolling = false; doTgLogin(); return@launch }
                        "conflict" -> { tgPolling = false; showError(r.optString("msg", "Этот Telegram уже привязан")); return@launch }
                    }
                    // Finishes only when ok is true; other states keep polling.
                    if (r.optBoolean("ok")) { tgPolling = false; finishOk(r.optString("username", "")); return@launch }
                }
                tgPolling = false
                showError("Время ожидания вышло — попробуй ещё раз")
            } catch (e: Exception) {
                tgPolling = false
                showError("Нет связи с сервером")
            }
        }
    }

    private fun doLogin() {
        val u = username.text.toString().trim()
        val p = password.text.toString()
        if (u.isEmpty() || p.isEmpty()) { showError("Введите логин и пароль"); return }
        submit.isEnabled = false; error.visibility = View.GONE
        lifecycleScope.launch {
            when (val r = Api.login(u, p)) {
                is LoginResult.Ok -> finishOk(r.user.username)
                is LoginResult.DeviceLimit -> pickDevice(u, p, r.devices)
                is LoginResult.Fail -> { submit.isEnabled = true; showError(r.message) }
            }
        }
    }

    private fun finishOk(name: String) {
        Toast.makeText(this, "С возвращением, $name!", Toast.LENGTH_SHORT).show()
        // Reports success to the caller that started this screen through intent().
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun pickDevice(u: String, p: String, devices: List<Device>) {
        val labels = devices.map { d ->
            val name = d.device.ifBlank { "Устройство" }
            // createdAt is treated as epoch milliseconds; 0 or less means no date suffix, so the
            // label is the device name alone.
            val date = if (d.createdAt > 0) {
                SimpleDateFormat("d MMM", Locale("ru")).format(Date(d.createdAt)).let { dt ->
                    " · вход $dt"
                }
            } else ""
            "$name$date"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Лимит устройств")
            .setItems(labels) { _, which ->
                val sid = devices[which].sid
                lifecycleScope.launch {
                    when (val r = Api.login(u, p, sid)) {
                        is LoginResult.Ok -> finishOk(r.user.username)
                        is LoginResult.DeviceLimit -> pickDevice(u, p, r.devices)
                        is LoginResult.Fail -> { submit.isEnabled = true; showError(r.message) }
                    }
                }
            }
            .setNegativeButton("Отмена") { _, _ -> submit.isEnabled = true }
            .setOnCancelListener { submit.isEnabled = true }
            .show()
    }

    private fun showError(msg: String) { error.text = msg; error.visibility = View.VISIBLE }

    companion object {
        /**
         * Builds the explicit intent that callers use to open this screen.
         */
        fun intent(ctx: Context) = Intent(ctx, LoginActivity::class.java)
    }
}
