/*
 * Hand-written view bindings. The detail screen builds its layout in code as a pager over a
 * horizontal progress bar, and the other bindings find views by id in an inflated layout.
 */
package ru.bratanor.carmile.databinding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ru.bratanor.carmile.R

class FragmentFuelStationDetailBinding(context: Context) {
    val stagesViewPager = ViewPager2(context)
    /**
     * The max of 2 matches the two picks that progressFirstStageStatus counts, a column and a
     * fuel, so a full bar means both are chosen.
     */
    val firstStageStatus = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 2 }
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // A height of 0 with weight 1 lets the pager take all the height the progress bar leaves
        // over. The -1 is a MATCH_PARENT width.
        addView(stagesViewPager, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(firstStageStatus)
    }
}

class FragmentFuelStationDetailFirstStageBinding(val root: View) {
    /**
     * The properties are non-null types, so a layout missing one of these ids fails when the
     * binding is built rather than at first use.
     */
    val address: TextView = root.findViewById(R.id.address)
    val columnRecycler: RecyclerView = root.findViewById(R.id.columnRecycler)
    val fuelLabel: TextView = root.findViewById(R.id.fuelLabel)
    val fuelRecycler: RecyclerView = root.findViewById(R.id.fuelRecycler)
    val nextButton: Button = root.findViewById(R.id.nextButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = FragmentFuelStationDetailFirstStageBinding(
            inflater.inflate(R.layout.fragment_fuel_station_detail_first_stage, parent, attachToParent)
        )
    }
}

class ColumnsListItemBinding(val root: View) {
    val columnNumber: TextView = root.findViewById(R.id.columnNumber)
}

class FuelsListItemBinding(val root: View) {
    val fuelTitle: TextView = root.findViewById(R.id.fuelTitle)
    val fuelPrice: TextView = root.findViewById(R.id.fuelPrice)
}
