/*
 * Two RecyclerView adapters, one for a station's columns and one for a column's fuels. Each keeps
 * a selected row position and paints that row with a highlighted background and text color through
 * the shared bindRow. A row click passes the item and its current adapter position to the listener
 * wrapper given at construction. The adapters never change the selection themselves, so the caller
 * sets the position and must notify the adapter to repaint.
 */
package ru.bratanor.carmile.domain.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.bratanor.carmile.R
import ru.bratanor.carmile.databinding.ColumnsListItemBinding
import ru.bratanor.carmile.databinding.FuelsListItemBinding
import ru.bratanor.carmile.domain.models.ColumnInfoDomain
import ru.bratanor.carmile.domain.models.FuelInfoDomain

class StationColumnItemListener(val onClick: (column: ColumnInfoDomain, position: Int) -> Unit)

class ColumnFuelClickListener(val onClick: (fuel: FuelInfoDomain, position: Int) -> Unit)

class ColumnsListAdapter(private val listener: StationColumnItemListener) :
    ListAdapter<ColumnInfoDomain, ColumnsListAdapter.ColumnViewHolder>(ItemDiff()) {
    /**
     * This is the row index to highlight, or null for none. It is read only while binding, so a
     * change shows only after the affected rows are rebound.
     */
    var selectedPosition: Int? = null

    class ColumnViewHolder(val binding: ColumnsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ColumnViewHolder(
        ColumnsListItemBinding(LayoutInflater.from(parent.context).inflate(R.layout.columns_list_item, parent, false))
    )

    override fun onBindViewHolder(holder: ColumnViewHolder, position: Int) {
        holder.binding.columnNumber.text = getItem(position).columnNumber
        /**
         * The click lambda looks up the item by the position at click time, not the item bound
         * here, so it reports what is at that index now.
         */
        bindRow(holder, position == selectedPosition, R.color.f_columns_list_item_title_selected,
            R.color.f_columns_list_item_title, holder.binding.columnNumber) { listener.onClick(getItem(it), it) }
    }
}

class FuelsListAdapter(private val listener: ColumnFuelClickListener) :
    ListAdapter<FuelInfoDomain, FuelsListAdapter.FuelViewHolder>(ItemDiff()) {
    var selectedItemPosition: Int? = null

    class FuelViewHolder(val binding: FuelsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FuelViewHolder(
        FuelsListItemBinding(LayoutInflater.from(parent.context).inflate(R.layout.fuels_list_item, parent, false))
    )

    override fun onBindViewHolder(holder: FuelViewHolder, position: Int) {
        holder.binding.fuelTitle.text = getItem(position).name
        /**
         * A null price shows as empty text; the prices test expects this for a fuel with no price
         * entry.
         */
        holder.binding.fuelPrice.text = getItem(position).price.orEmpty()
        bindRow(holder, position == selectedItemPosition, R.color.f_fuels_list_item_title_selected,
            R.color.f_fuels_list_item_title, holder.binding.fuelTitle, holder.binding.fuelPrice) { listener.onClick(getItem(it), it) }
    }
}

/**
 * Both checks use equals. With data classes, any changed field makes the row count as removed and
 * inserted rather than changed.
 */
class ItemDiff<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}

// Painted from the selection, so that a recycled row keeps no old highlight.
private fun bindRow(holder: RecyclerView.ViewHolder, selected: Boolean, selectedColor: Int, color: Int,
                    vararg titles: TextView, onClick: (Int) -> Unit) {
    // Both adapters use the fuels-list row drawables, the columns list included.
    holder.itemView.setBackgroundResource(
        if (selected) R.drawable.f_fuels_list_item_row_selected_bg else R.drawable.f_fuels_list_item_row_bg)
    // selectedColor and color are color resource ids, resolved here through each view's context.
    titles.forEach { it.setTextColor(ContextCompat.getColor(it.context, if (selected) selectedColor else color)) }
    // The position is read at click time, so a row that moved since binding reports its new index.
    // It is NO_POSITION (-1) for a row no longer in the adapter.
    holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
}
