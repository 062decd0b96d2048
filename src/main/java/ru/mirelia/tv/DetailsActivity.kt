/*
 * Hosts the title details screen with a loading overlay.
 */
package ru.mirelia.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Детали тайтла; id тайтла передаётся в EXTRA_ID. */
class DetailsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        LoaderOverlay.attach(this)
    }

    companion object {
        const val EXTRA_ID = "title_id"
        /**
         * The id is stored as an Int, so it has to be read back with getIntExtra.
         */
        fun intent(ctx: Context, id: Int) = Intent(ctx, DetailsActivity::class.java).putExtra(EXTRA_ID, id)
    }
}
