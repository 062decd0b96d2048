/*
 * Feeds a RecyclerView with CardItem entries drawn from item_tv_hero, reusing
 * ShelvesAdapter.HeroVH and handing every holder the same onClick. The adapter owns its own copy
 * of the items, so later changes to the caller's list are not shown until setItems runs again.
 */
package ru.mirelia.tv

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class HeroesAdapter(private val onClick: (Any?) -> Unit) : RecyclerView.Adapter<ShelvesAdapter.HeroVH>() {
    private val items = ArrayList<CardItem>()

    /**
     * Replaces the whole list and then redraws every row, so an empty list clears the view.
     */
    fun setItems(list: List<CardItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShelvesAdapter.HeroVH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_hero, parent, false)
        return ShelvesAdapter.HeroVH(v, onClick)
    }

    override fun onBindViewHolder(h: ShelvesAdapter.HeroVH, position: Int) = h.bind(items[position])

    override fun getItemCount(): Int = items.size
}
