/*
 * Shows the partner's dashboard. onCreate wires the views and buttons, then calls load, which
 * fetches the partner data through Api.partner and rebuilds the statistics, the promo rows and the
 * referral rows from the returned JSON. createPromos sends the form values to
 * Api.partnerPromoCreate, shows any codes it gets back, and reloads. The toggle and delete buttons
 * on each row call their own Api method and reload only when it returns true. promoBox and refBox
 * must be assigned in onCreate before load runs, because load clears and refills them.
 */
package ru.mirelia.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * КАБИНЕТ ПАРТНЁРА. Сам создаёт промокоды.
 *  · сверху — статистика (сколько кодов, сколько активаций выдал, рефералы)
 *  · список промокодов — включает/отключает/удаляет
 *  · форма создания — срок доступа, количество, лимит использований
 */
class PartnerActivity : BaseActivity() {

    /**
     * Emptied at the start of every load so rows from an earlier load do not pile up.
     */
    private lateinit var promoBox: LinearLayout
    private lateinit var refBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner)
        LoaderOverlay.attach(this)
        Api.init(this)
        promoBox = findViewById(R.id.promoBox)
        refBox   = findViewById(R.id.refBox)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        PhoneNav.bind(this)
        findViewById<Button>(R.id.btnCreate).setOnClickListener { createPromos() }

        load()
    }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /**
     * Returns def when the field is blank or not an integer, so "" or "abc" gives def and "07"
     * gives 7.
     */
    private fun intOf(id: Int, def: Int): Int =
        findViewById<EditText>(id).text.toString().toIntOrNull() ?: def

    private fun createPromos() {
        val note  = findViewById<EditText>(R.id.inNote).text.toString().trim()
        // Disabled before the request so repeated taps cannot send duplicate create calls. It is
        // enabled again as soon as the call returns, whether it failed or not.
        findViewById<Button>(R.id.btnCreate).isEnabled = false
        lifecycleScope.launch {
            // When the fields are blank, the request uses 30 days, 1 code and 1 use per code.
            val days  = intOf(R.id.inDays, 30)
            val count = intOf(R.id.inCount, 1)
            val maxU  = intOf(R.id.inMaxUses, 1)
            val r = Api.partnerPromoCreate(days, count, maxU, note)
            findViewById<Button>(R.id.btnCreate).isEnabled = true
            if (r == null) { toast("Не удалось создать промокоды"); return@launch }
            val codes = r.optJSONArray("codes")
            val created = findViewById<TextView>(R.id.createdCodes)
            // When no codes come back, createdCodes keeps its previous text and visibility.
            if (codes != null && codes.length() > 0) {
                // Puts each code on its own line, so ["A1","B2"] is shown as "A1\nB2".
                created.text = (0 until codes.length()).joinToString("\n") { codes.getString(it) }
                created.visibility = View.VISIBLE
            }
            load()
        }
    }

    fun load() {
        lifecycleScope.launch {
            try {
                val r = Api.partner()
                // A null response closes the screen instead of showing an empty dashboard. The
                // finally block still hides the loaders.
                if (r == null) { toast("Кабинет партнёра недоступен"); finish(); return@launch }

                val st = r.optJSONObject("stat")
                // A missing stat object or key shows 0.
                findViewById<TextView>(R.id.statCodes).text = (st?.optInt("codes") ?: 0).toString()
                findViewById<TextView>(R.id.statUses).text  = (st?.optInt("uses") ?: 0).toString()
                findViewById<TextView>(R.id.statRefs).text   = (st?.optInt("refs") ?: 0).toString()
                findViewById<TextView>(R.id.statRefsSub).text = (st?.optInt("refsSub") ?: 0).toString()

                // ── промокоды ──
                promoBox.removeAllViews()
                val promos = r.optJSONArray("promos")
                val pn = promos?.length() ?: 0
                for (i in 0 until pn) {
                    // promos cannot be null here, because pn is 0 when promos is null and the loop
                    // then does not run.
                    val po = promos!!.getJSONObject(i)
                    val v = LayoutInflater.from(this@PartnerActivity)
                        .inflate(R.layout.item_partner_promo, promoBox, false)
                    v.findViewById<TextView>(R.id.promoCode).text = po.optString("code")
                    val max = po.optInt("maxUses")
                    val info = buildString {
                        append("+${po.optInt("days")} дн.  ·  ")
                        // With maxUses 10 and uses 3 this shows "3/10 акт.". With maxUses 0 or
                        // missing it shows only "3 акт.".
                        append(if (max > 0) "${po.optInt("uses")}/$max акт." else "${po.optInt("uses")} акт.")
                        val n = po.optString("note"); if (n.isNotBlank()) append("  ·  $n")
                    }
                    v.findViewById<TextView>(R.id.promoInfo).text = info
                    val enabled = po.optBoolean("enabled")
                    // Disabled codes are dimmed to 40% opacity.
                    v.findViewById<TextView>(R.id.promoCode).alpha = if (enabled) 1f else 0.4f
                    val tg = v.findViewById<TextView>(R.id.promoToggle)
                    tg.text = if (enabled) "Выключить" else "Включить"
                    // pid is read separately for each row, so each listener acts on its own promo.
                    val pid = po.optInt("id")
                    tg.setOnClickListener {
                        // When the call returns false, the list is not reloaded and no message is
                        // shown.
                        lifecycleScope.launch { if (Api.partnerPromoToggle(pid)) load() }
                    }
                    v.findViewById<TextView>(R.id.promoDelete).setOnClickListener {
                        lifecycleScope.launch { if (Api.partnerPromoDelete(pid)) load() }
                    }
                    promoBox.addView(v)
                }

                // ── рефералы ──
                refBox.removeAllViews()
                val refs = r.optJSONArray("referrals")
                val rn = refs?.length() ?: 0
                for (i in 0 until rn) {
                    val ro = refs!!.getJSONObject(i)
                    // Referral rows are built in code instead of from a layout. The padding values
                    // are raw pixels.
                    refBox.addView(TextView(this@PartnerActivity).apply {
                        text = "${ro.optString("username")}   ·   подписка: ${ro.optString("sub")}"
                        textSize = 14.5f
                        setTextColor(0xFFECECF3.toInt())
                        setPadding(48, 10, 48, 10)
                    })
                }
            } catch (e: Exception) {
                // Any exception from the request, the JSON parsing or the view updates shows the
                // generic network error. Rows already added before the failure stay on screen.
                toast(getString(R.string.error_network))
            } finally {
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                LoaderOverlay.hide(this@PartnerActivity)
            }
        }
    }
}
