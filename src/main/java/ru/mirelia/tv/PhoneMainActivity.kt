/*
 * Sends TV devices to MainActivity and finishes; otherwise shows home shelves in a vertical list,
 * opening details on a card tap and a filtered catalog on a header tap, with the home tab lit in
 * the bottom nav. Each onResume reloads the user and home rows in a lifecycle coroutine, and both
 * success and failure end with the progress bar and loader overlay hidden.
 */
package ru.mirelia.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/** Главная для телефона/планшета: полки и лоадер. На ТВ уходит в MainActivity. */
class PhoneMainActivity : BaseActivity() {
    private var me: Me? = null
    private val shelvesAdapter = ShelfAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ProfileActivity.isTv(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            // The return stops the phone layout and Api setup from running in an activity that is
            // already finishing.
            finish(); return
        }
        setContentView(R.layout.activity_phone_main)
        LoaderOverlay.attach(this)
        // Api is set up here, before onResume starts the first load.
        Api.init(this)

        findViewById<RecyclerView>(R.id.shelves).apply {
            layoutManager = LinearLayoutManager(this@PhoneMainActivity)
            adapter = shelvesAdapter
        }
        shelvesAdapter.onCard = { c ->
            startActivity(PhoneDetailsActivity.intent(this, c.id))
        }
        shelvesAdapter.onHeader = { r ->
            // «Все» со своим фильтром — в отдельный каталог.
            startActivity(PhoneCatalogActivity.intent(this, r.title, r.moreType,
                r.moreSort, null, r.moreCategory))
        }

        PhoneNav.bind(this, PhoneNav.TAB_HOME)
        UpdateManager.checkOnStart(this, lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the shelves when the user comes back from another
        // screen.
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                // If Api.me() throws, the home rows are not requested on this pass.
                me = Api.me()
                shelvesAdapter.setAll(Api.home().rows)
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            } catch (e: Exception) {
                // A failed refresh over existing shelves stays silent, and the toast shows only
                // while the list is still empty.
                if (shelvesAdapter.itemCount == 0)
                    Toast.makeText(this@PhoneMainActivity, R.string.error_network, Toast.LENGTH_LONG).show()
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            } finally {
                LoaderOverlay.hide(this@PhoneMainActivity)
            }
        }
    }
}
