/*
 * Shows the signed-in account: name and role, subscription status, list counters, signed-in
 * devices and pin-code history, in a TV or phone variant chosen by isTv. onCreate wires the
 * buttons once. load runs from onResume and after a successful pin redemption, fetches Api.me,
 * Api.devices and Api.pinHistory in lifecycleScope, and fills the views. bindDevices and bindPins
 * clear their containers before refilling, so repeated loads never duplicate rows. A missing user
 * redirects to LoginActivity, and any exception while loading shows a network toast.
 */
package ru.mirelia.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import org.json.JSONArray

class ProfileActivity : BaseActivity() {

    /**
     * Set in onCreate before onResume can trigger load, which is why lateinit is enough here.
     */
    private lateinit var devicesBox: LinearLayout
    /**
     * Nullable because findViewById returns null when the chosen layout has no pin block; bindPins
     * then returns without doing anything.
     */
    private var pinsBox: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is picked once here, but later text formatting calls isTv again, so both must
        // agree for the labels to fit their layout.
        setContentView(if (isTv(this)) R.layout.activity_profile_tv else R.layout.activity_profile)
        LoaderOverlay.attach(this)
        Api.init(this)

        devicesBox = findViewById(R.id.devices)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnFav).setOnClickListener { openList("favorite", "Избранное") }
        findViewById<Button>(R.id.btnWatchlist).setOnClickListener { openList("watchlist", "Смотреть позже") }
        findViewById<Button>(R.id.btnHistory).setOnClickListener { openList("history", "История просмотров") }
        findViewById<Button>(R.id.btnContinue).setOnClickListener { openList("continue", "Продолжить просмотр") }
        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            // finish is called only after the suspend Api.logout returns, so the screen stays open
            // while logout is in progress.
            lifecycleScope.launch {
                Api.logout()
                finish()
            }
        }
        pinsBox = findViewById(R.id.pinsBox)
        // The ?. calls wire the pin and partner buttons only when the current layout contains
        // them.
        findViewById<Button?>(R.id.btnPin)?.setOnClickListener { redeemPin() }
        findViewById<Button?>(R.id.btnPartner)?.setOnClickListener {
            startActivity(Intent(this, PartnerActivity::class.java))
        }
        PhoneNav.bind(this, PhoneNav.TAB_ACCOUNT)
    }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /** Активация подписки по пин-коду. */
    private fun redeemPin() {
        // Returns if the layout has no pin field; a code that is blank after trimming is ignored
        // without any message.
        val input = findViewById<EditText>(R.id.pinInput) ?: return
        val code = input.text.toString().trim()
        if (code.isEmpty()) return
        // Disabling the field blocks a second submit of the same code while the request runs; it
        // is re-enabled before any outcome is handled.
        input.isEnabled = false
        lifecycleScope.launch {
            val r = Api.redeemPin(code)
            input.isEnabled = true
            when {
                // A null response is treated as no connection; a response without ok=true shows
                // the server's message, or the fallback text if message is absent.
                r == null -> toast("Нет связи с сервером")
                r.optBoolean("ok") -> {
                    toast("Подписка продлена на ${r.optInt("days")} дн.")
                    input.setText("")
                    load()   // обновляем «активна · N дн.» и список истории
                }
                else -> toast(r.optString("message", "Не удалось активировать"))
            }
        }
    }

    /** История активаций пин-кодов. */
    private fun bindPins(arr: JSONArray?) {
        val box = pinsBox ?: return
        // Clearing first matters because load, and with it this method, runs on every resume.
        box.removeAllViews()
        // A null array counts as zero rows and hides the title, so arr!! below is only reached
        // when n > 0.
        val n = arr?.length() ?: 0
        findViewById<TextView?>(R.id.pinHistTitle)?.visibility = if (n > 0) View.VISIBLE else View.GONE
        for (i in 0 until n) {
            val p = arr!!.getJSONObject(i)
            val tv = TextView(this)
            // Each row reads like "CODE · +30 дн. · " plus at most the first ten characters of
            // activated_at.
            tv.text = "${p.optString("code")}   ·   +${p.optInt("days")} дн.   ·   " +
                    p.optString("activated_at").take(10)
            tv.textSize = 14f
            tv.setTextColor(0xFFECECF3.toInt())
            tv.setPadding(0, 10, 0, 10)
            box.addView(tv)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes counters and devices after returning from the list,
        // partner or login screens.
        load()
    }

    /**
     * Открыть экран списка (избранное, смотреть позже, история, продолжить).
     * На ТВ — CatalogActivity, на телефоне — PhoneListActivity.
     */
    private fun openList(source: String, title: String) {
        // CatalogActivity takes source as a named argument, while PhoneListActivity takes it
        // positionally.
        if (isTv(this)) {
            startActivity(CatalogActivity.intent(this, title, source = source))
        } else {
            startActivity(PhoneListActivity.intent(this, title, source))
        }
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                // An exception from this call or from the devices and pins calls below ends up in
                // the catch block.
                val me = Api.me()
                val user = me.user
                // return@launch still runs the finally block, so the loader is hidden even on
                // redirect.
                if (user == null) {
                    startActivity(Intent(this@ProfileActivity, LoginActivity::class.java))
                    finish()
                    return@launch
                }
                findViewById<TextView>(R.id.username).text =
                    user.username + when (user.role) {
                        "admin" -> "  ·  admin"
                        "partner" -> "  ·  партнёр"
                        else -> ""
                    }
                // Кнопка партнёра видна только партнёрам и админам.
                findViewById<Button?>(R.id.btnPartner)?.visibility =
                    if (user.role == "partner" || user.role == "admin") View.VISIBLE else View.GONE

                // аватар из первой буквы ника
                findViewById<TextView?>(R.id.avatar)?.text =
                    user.username.trim().take(1).uppercase().ifBlank { "?" }

                // Почту показываем только если задана.
                user.email?.let {
                    // The email view is only made visible when an email is present; otherwise it
                    // keeps its visibility from the layout.
                    findViewById<TextView>(R.id.email).apply { text = it; visibility = View.VISIBLE }
                }

                // Подписка: на ТВ — короткий статус через маркер, на телефоне — подробнее.
                findViewById<TextView>(R.id.subscription).text = when {
                    // TV cases are checked first; for example, on TV with an active subscription
                    // and 12 days left the text is "● Подписка · 12 дн.".
                    isTv(this@ProfileActivity) && me.subActive ->
                        "● Подписка · ${me.subDaysLeft} дн."
                    isTv(this@ProfileActivity) -> "○ Нет подписки"
                    me.subActive -> "Подписка активна · осталось " + me.subDaysLeft + " дн."
                    else -> "Подписка не активна — оформить на videoportal.example"
                }

                // Счётчики списков.
                me.counts?.let { c ->
                    if (isTv(this@ProfileActivity)) {
                        // на ТВ — многострочные подписи
                        findViewById<Button>(R.id.btnFav).text = "Избранное\n${c.fav}"
                        findViewById<Button>(R.id.btnWatchlist).text = "Смотреть позже\n${c.wl}"
                        findViewById<Button>(R.id.btnHistory).text = "История\n${c.hist}"
                        findViewById<Button>(R.id.btnContinue).text = "Продолжить\n${c.prog}"
                    } else {
                        findViewById<Button>(R.id.btnFav).text = "Избранное  ·  ${c.fav}"
                        findViewById<Button>(R.id.btnWatchlist).text = "Смотреть позже  ·  ${c.wl}"
                        findViewById<Button>(R.id.btnHistory).text = "История просмотров  ·  ${c.hist}"
                        findViewById<Button>(R.id.btnContinue).text = "Продолжить просмотр  ·  ${c.prog}"
                    }
                }

                // Devices and pins are fetched one after the other after the header is filled, so
                // if either fails the header stays filled and the error toast appears.
                bindDevices(Api.devices())
                bindPins(Api.pinHistory())
            } catch (e: Exception) {
                Toast.makeText(this@ProfileActivity, R.string.error_network, Toast.LENGTH_SHORT).show()
            } finally {
                // Hides the overlay attached in onCreate after success, error or redirect.
                LoaderOverlay.hide(this@ProfileActivity)
            }
        }
    }

    private fun bindDevices(list: List<Device>) {
        devicesBox.removeAllViews()
        // Russian locale gives Russian month names; createdAt is passed to Date(long), so it is
        // read as epoch milliseconds.
        val fmt = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))
        for (d in list) {
            // attachToRoot is false because the row is added only after it is configured, at the
            // end of the loop.
            val row = LayoutInflater.from(this).inflate(
                if (isTv(this)) R.layout.item_device_tv else R.layout.item_device,
                devicesBox, false)
            row.findViewById<TextView>(R.id.devName).text =
                d.device + if (d.current) "  ·  это устройство" else ""
            // A createdAt of zero or less leaves the date line empty.
            row.findViewById<TextView>(R.id.devDate).text =
                if (d.createdAt > 0) "с " + fmt.format(Date(d.createdAt)) else ""
            val kick = row.findViewById<TextView>(R.id.devKick)
            // The current device has no kick control, so a session cannot disconnect itself from
            // this list.
            if (d.current) {
                kick.visibility = View.GONE
            } else {
                kick.setOnClickListener {
                    lifecycleScope.launch {
                        // The row is removed only when kickDevice returns true; on failure the
                        // list stays as it was until the next load.
                        if (Api.kickDevice(d.sid)) {
                            devicesBox.removeView(row)
                        } else {
                            Toast.makeText(this@ProfileActivity, "Не удалось отключить", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            devicesBox.addView(row)
        }
    }

    /**
     * isTv drives every layout and label choice in this class, so a large phone or tablet at 600dp
     * also gets the TV layouts and multi-line counters.
     */
    companion object {
        /** ТВ (leanback) или экран шириной от 600dp. */
        fun isTv(ctx: Context): Boolean =
            ctx.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) ||
                ctx.resources.configuration.smallestScreenWidthDp >= 600
    }
}
