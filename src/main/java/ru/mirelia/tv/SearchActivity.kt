package ru.mirelia.tv

import android.os.Bundle

/** ТВ-поиск: хост SearchFragment с оверлеем загрузки searchLoading. */
class SearchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
    }
}
