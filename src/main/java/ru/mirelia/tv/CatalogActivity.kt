/*
 * Hosts the catalog screen. onCreate shows activity_catalog with a loading overlay, and the
 * companion holds the extra keys and an intent builder for launching it with a title and optional
 * filters.
 */
package ru.mirelia.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Каталог: тонкий хост для activity_catalog с оверлеем загрузки. */
class CatalogActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
        LoaderOverlay.attach(this)
    }

    companion object {
        const val EXTRA_TYPE = "type"; const val EXTRA_TITLE = "title"; const val EXTRA_GENRE = "genre"
        const val EXTRA_CATEGORY = "category"; const val EXTRA_SOURCE = "source"
        const val EXTRA_SORT = "sort"

        /**
         * Every filter is put even when null, so a reader of a missing filter gets null.
         */
        fun intent(ctx: Context, title: String, type: String? = null, genre: String? = null,
                   sort: String? = null, source: String? = null, category: String? = null) =
            Intent(ctx, CatalogActivity::class.java)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_GENRE, genre).putExtra(EXTRA_CATEGORY, category)
                .putExtra(EXTRA_SORT, sort).putExtra(EXTRA_SOURCE, source)
    }
}
