/*
 * Drives the first step of a fuel-station detail flow. It shows a grid of pumps ("columns"), and
 * once a column is picked, a grid of that column's fuels. The selection state and the column list
 * live in the parent FuelStationDetailFragment, which this fragment reads and writes on every
 * click. Two observers on the parent's view model rebuild parent.columns from the station
 * structure, patch prices into it, and reset the whole selection each time. A 401 price response
 * ends the session instead.
 */
package ru.bratanor.carmile.domain.ui.fuel_station_detail

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.yandex.metrica.YandexMetrica
import ru.bratanor.carmile.MainActivity
import ru.bratanor.carmile.R
import ru.bratanor.carmile.data.remote.models_fuels.FuelPriceFuelUp
import ru.bratanor.carmile.data.remote.models_fuels.findFuelById
import ru.bratanor.carmile.databinding.FragmentFuelStationDetailFirstStageBinding
import ru.bratanor.carmile.domain.adapters.ColumnFuelClickListener
import ru.bratanor.carmile.domain.adapters.ColumnsListAdapter
import ru.bratanor.carmile.domain.adapters.FuelsListAdapter
import ru.bratanor.carmile.domain.adapters.StationColumnItemListener
import ru.bratanor.carmile.domain.models.ColumnInfoDomain
import ru.bratanor.carmile.domain.models.FuelInfoDomain
import ru.bratanor.carmile.data.remote.models_fuels.ColumnInfoBenzuber
import ru.bratanor.carmile.utils.killAuth

/**
 * Must be hosted as a child of FuelStationDetailFragment, because every parentFragment cast here
 * is unchecked and throws ClassCastException otherwise.
 */
class FirstStageFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance() = FirstStageFragment()
    }

    /**
     * Both adapters are assigned in the setup methods. They must exist before either observer
     * calls updateUIWithNewData.
     */
    private lateinit var columnsAdapter: ColumnsListAdapter
    private lateinit var fuelsAdapter: FuelsListAdapter
    private lateinit var binding: FragmentFuelStationDetailFirstStageBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated with attachToRoot false, because the fragment manager attaches
        // the returned root itself.
        binding = FragmentFuelStationDetailFirstStageBinding.inflate(inflater, container, false)
        binding.address.text = (parentFragment as FuelStationDetailFragment).args.address
        binding.nextButton.setOnClickListener {
            (parentFragment as FuelStationDetailFragment).nextStage()
        }

        // The recyclers are set up before the observers are registered, so any later callback
        // finds both adapters initialised.
        setupFuelsRecycler()
        setupColumnsRecycler()
        setNextButtonVisibility()
        observeStationStructureChange()
        observeStationFuelPriceChange()

        return binding.root
    }

    private fun setupFuelsRecycler() {
        binding.fuelRecycler.setHasFixedSize(true)
        // Fuels are laid out four per row.
        binding.fuelRecycler.layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)

        // Selection styling is applied directly to the old and new view holders instead of
        // rebinding. findViewHolderForAdapterPosition returns null for items not currently laid
        // out, so the ?. chain silently skips them.
        fuelsAdapter = FuelsListAdapter(ColumnFuelClickListener { fuel, position ->
            val selectedPosition = fuelsAdapter.selectedItemPosition

            if (selectedPosition != null) {
                val selectedView = binding.fuelRecycler.findViewHolderForAdapterPosition(selectedPosition) as? FuelsListAdapter.FuelViewHolder
                selectedView?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
                selectedView?.binding?.fuelPrice?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title))
                selectedView?.binding?.fuelTitle?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title))
            }

            val newSelectedView = binding.fuelRecycler.findViewHolderForAdapterPosition(position) as? FuelsListAdapter.FuelViewHolder
            newSelectedView?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
            newSelectedView?.binding?.fuelPrice?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title_selected))
            newSelectedView?.binding?.fuelTitle?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title_selected))
            fuelsAdapter.selectedItemPosition = position

            val parent = parentFragment as FuelStationDetailFragment
            parent.selectedFuel = fuel

            // A column is pinged only when one is already chosen. The !! relies on this null
            // check.
            if (parent.selectedColumn != null) {
                parent.viewModel.pingColumn(
                    parent.args.stationId,
                    parent.selectedColumn!!.columnId,
                    fuel.id,
                    parent.args.apiKey,
                    parent.args.service
                )
            }

            // With both a column and a fuel now set, this shows the next button and unlocks pager
            // swiping.
            setNextButtonVisibility()

            parent.progressFirstStageStatus()

        })
        binding.fuelRecycler.adapter = fuelsAdapter
        binding.fuelRecycler.isNestedScrollingEnabled = false
    }

    private fun setupColumnsRecycler() {
        binding.columnRecycler.setHasFixedSize(true)
        // Columns are laid out five per row.
        binding.columnRecycler.layoutManager = GridLayoutManager(requireContext(), 5, RecyclerView.VERTICAL, false)

        // Picking a column restyles the old and new holders the same way as fuel clicks do. It
        // then replaces the fuel grid with that column's fuels and clears any fuel choice.
        columnsAdapter = ColumnsListAdapter(StationColumnItemListener { column, position ->
            val selectedPosition = columnsAdapter.selectedPosition
            if (selectedPosition != null) {
                val selectedView = binding.columnRecycler.findViewHolderForAdapterPosition(selectedPosition) as? ColumnsListAdapter.ColumnViewHolder
                selectedView?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
                selectedView?.binding?.columnNumber?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_columns_list_item_title))
            }

            val newSelectedView = binding.columnRecycler.findViewHolderForAdapterPosition(position) as? ColumnsListAdapter.ColumnViewHolder
            newSelectedView?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
            newSelectedView?.binding?.columnNumber?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_columns_list_item_title_selected))

            showFuelRelatedViews()

            // Old fuel positions mean nothing in the new list, so the fuel selection index is
            // dropped before resubmitting.
            fuelsAdapter.selectedItemPosition = null
            // Submitting null first makes the column's fuels be bound afresh rather than diffed
            // against the previous column's items.
            fuelsAdapter.submitList(null)
            fuelsAdapter.submitList(column.fuels)
            columnsAdapter.selectedPosition = position

            // A relayout is forced after the fuel views become visible, so the label and grid take
            // their real size.
            binding.fuelLabel.requestLayout()
            binding.fuelLabel.invalidate()
            binding.fuelRecycler.requestLayout()
            binding.fuelRecycler.invalidate()

            val parent = parentFragment as FuelStationDetailFragment
            // A fuel chosen earlier belonged to the previous column, so it is cleared whenever the
            // column changes.
            parent.selectedFuel = null
            parent.selectedColumn = column

            setNextButtonVisibility()

            parent.progressFirstStageStatus()
        })

        binding.columnRecycler.adapter = columnsAdapter
        binding.columnRecycler.isNestedScrollingEnabled = false
    }

    /**
     * The button and pager swiping follow the same rule. For example, with a column picked but no
     * fuel, the button is GONE and swiping is disabled. Once a fuel is also picked, both are
     * enabled.
     */
    private fun setNextButtonVisibility() {
        val parent = parentFragment as FuelStationDetailFragment
        val selectedColumn = parent.selectedColumn
        val selectedFuel = parent.selectedFuel

        binding.nextButton.visibility =
            if (selectedFuel != null && selectedColumn != null) View.VISIBLE else View.GONE
        // Swiping to the next stage is blocked until the selection is complete, just like the
        // button.
        parent.binding.stagesViewPager.isUserInputEnabled = selectedFuel != null && selectedColumn != null
    }

    private fun showFuelRelatedViews() {
        binding.fuelLabel.visibility = View.VISIBLE
        binding.fuelRecycler.visibility = View.VISIBLE
    }

    private fun hideFuelRelatedViews() {
        binding.fuelLabel.visibility = View.GONE
        binding.fuelRecycler.visibility = View.GONE
    }

    /**
     * This observer rebuilds the parent's column list from a structure response and then resets
     * the UI.
     */
    private fun observeStationStructureChange() {
        val parent = parentFragment as FuelStationDetailFragment
        parent.viewModel.stationStructure.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            // A null response body is ignored, and the previous columns are kept.
            val body = (it.response as List<ColumnInfoBenzuber>?) ?: return@observe
            // Only code 200 replaces the data. Any other code leaves parent.columns unchanged.
            if (it.code == 200) {

                // The list is cleared first, so a repeated response does not append duplicate
                // columns.
                parent.columns.clear()
                body.forEach { column ->
                    parent.columns.add(
                        ColumnInfoDomain(
                            column.columnId.toString(),
                            column.columnNumber.toString(),
                            column.columnLocked,
                            column.postpay,
                            column.products.map { product ->
                                FuelInfoDomain(
                                    product.productId,
                                    product.productName,
                                    product.productPrice.toString()
                                )
                            }
                        )
                    )
                }
                // parent.columns is also the list the price observer later patches in place.
                updateUIWithNewData(data = parent.columns)
            }

        }
    }

    /**
     * This resets all selection state in both the parent and the adapters. As a result, every data
     * refresh returns the user to picking a column, with fuels hidden.
     */
    private fun updateUIWithNewData(data: List<ColumnInfoDomain>) {

        (parentFragment as FuelStationDetailFragment).selectedFuel = null
        (parentFragment as FuelStationDetailFragment).selectedColumn = null
        columnsAdapter.selectedPosition = null
        fuelsAdapter.selectedItemPosition = null
        fuelsAdapter.submitList(null)
        // parent.columns is passed as the same list object on every update. Submitting null first
        // stops the next submit from being compared against an identical reference.
        columnsAdapter.submitList(null)
        columnsAdapter.submitList(data)
        binding.columnRecycler.requestLayout()
        binding.columnRecycler.invalidate()
        hideFuelRelatedViews()
        setNextButtonVisibility()
    }

    /**
     * This observer writes prices into the fuels already held in parent.columns. It does not
     * change which columns or fuels exist.
     */
    private fun observeStationFuelPriceChange() {
        val parent = parentFragment as FuelStationDetailFragment
        parent.viewModel.stationFuelPrices.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            if (it.code == 401) {
                // Authorization rejected: drop the session and restart from the main screen
                val sharedPreferences = (activity as AppCompatActivity).getSharedPreferences("preferences", Context.MODE_PRIVATE)
                // The toast text doubles as the analytics event name.
                Toast.makeText(requireContext(), getString(R.string.kill_auth_toast), Toast.LENGTH_SHORT).show()
                YandexMetrica.reportEvent(getString(R.string.kill_auth_toast))
                killAuth(sharedPreferences)
                // The current activity is finished after MainActivity starts, so Back cannot
                // return to this screen.
                startActivity(Intent(requireContext(), MainActivity::class.java))
                (activity as AppCompatActivity).finish()

            } else {
                // As with the structure response, a null body or a code other than 200 is ignored.
                val body = (it.response as List<FuelPriceFuelUp>?) ?: return@observe
                if (it.code == 200) {
                    // Each fuel's price is looked up by id in the response. A fuel missing from
                    // the response gets a null price. For example, if a column has fuels A and B
                    // and the body lists only A, B ends up with no price.
                    parent.columns.forEach { column ->
                        column.fuels.forEach { fuel ->
                            val item = findFuelById(body, fuel.id)
                            fuel.price = item?.price
                        }
                    }
                    // Even a price-only change clears any column and fuel the user had chosen.
                    updateUIWithNewData(data = parent.columns)
                }
            }
        }
    }

}
