/*
 * Hosts a station's detail screen as a two-page pager: page 0 is a FirstStageFragment, and page 1
 * is a NextStageFragment that reads the chosen column and fuel from this parent's fields. The view
 * model loads the structure and prices on a background thread and posts each raw ServerResponse to
 * LiveData. The arguments must carry the address, stationId, apiKey and service strings.
 */
package ru.bratanor.carmile.domain.ui.fuel_station_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import ru.bratanor.carmile.data.remote.ServerResponse
import ru.bratanor.carmile.data.remote.fuelServiceRequest
import ru.bratanor.carmile.data.remote.models_fuels.ColumnInfoBenzuber
import ru.bratanor.carmile.data.remote.models_fuels.FuelPriceFuelUp
import ru.bratanor.carmile.databinding.FragmentFuelStationDetailBinding
import ru.bratanor.carmile.domain.models.ColumnInfoDomain
import ru.bratanor.carmile.domain.models.FuelInfoDomain
import kotlin.concurrent.thread

/**
 * Each property uses !!, so a missing key throws NullPointerException here. This first happens
 * when args is read in onCreateView.
 */
class FuelStationDetailFragmentArgs(bundle: Bundle) {
    val address = bundle.getString("address")!!
    val stationId = bundle.getString("stationId")!!
    val apiKey = bundle.getString("apiKey")!!
    val service = bundle.getString("service")!!
}

class FuelStationDetailViewModel : ViewModel() {
    /**
     * The value is posted from a worker thread, so observers get it on the main thread. Its
     * response is a List of ColumnInfoBenzuber when the code is 200, and null otherwise.
     */
    val stationStructure = MutableLiveData<ServerResponse>()
    val stationFuelPrices = MutableLiveData<ServerResponse>()

    /**
     * Both requests run one after the other on a new thread, with structure first, so prices
     * arrives last; the tests wait on prices for this reason. An exception in either request ends
     * the thread and leaves any later value unposted.
     */
    fun loadStation(stationId: String, apiKey: String, service: String) = thread {
        val key = arrayOf("apiKey" to apiKey, "service" to service)
        stationStructure.postValue(fuelServiceRequest("$stationId/structure", Array<ColumnInfoBenzuber>::class.java, *key))
        stationFuelPrices.postValue(fuelServiceRequest("$stationId/prices", Array<FuelPriceFuelUp>::class.java, *key))
    }

    /**
     * The result of this call is discarded: with a null type no body is read, and the response
     * code goes nowhere.
     */
    fun pingColumn(stationId: String, columnId: String, fuelId: String, apiKey: String, service: String) = thread {
        fuelServiceRequest("$stationId/ping", null, "columnId" to columnId, "fuelId" to fuelId, "apiKey" to apiKey, "service" to service)
    }
}

class FuelStationDetailFragment : Fragment() {
    val args by lazy { FuelStationDetailFragmentArgs(requireArguments()) }
    /**
     * The view model is scoped to this fragment, so it survives the fragment's configuration
     * changes but not its removal.
     */
    val viewModel by lazy { ViewModelProvider(this).get(FuelStationDetailViewModel::class.java) }
    lateinit var binding: FragmentFuelStationDetailBinding
    /**
     * The unknownStationHasNoColumns test expects this list to stay empty when the service answers
     * 404.
     */
    val columns = mutableListOf<ColumnInfoDomain>()
    /**
     * The page fragments read this selection and the selected fuel below; progressFirstStageStatus
     * counts them.
     */
    var selectedColumn: ColumnInfoDomain? = null
    var selectedFuel: FuelInfoDomain? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFuelStationDetailBinding(inflater.context)
        // FragmentStateAdapter(this) adds the pages to childFragmentManager, which is where the
        // next test finds page 1.
        binding.stagesViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int) = if (position == 0) FirstStageFragment.newInstance() else NextStageFragment()
        }
        // This runs on every onCreateView, so recreating the view starts a new load even though
        // the view model persists.
        viewModel.loadStation(args.stationId, args.apiKey, args.service)
        return binding.root
    }

    fun nextStage() {
        // ViewPager2 clamps the index to the last page, so calling this on page 1 stays on page 1.
        binding.stagesViewPager.currentItem += 1
    }

    fun progressFirstStageStatus() {
        // Sets the bar to 0 with nothing picked, 1 with only a column or only a fuel, and 2 with
        // both.
        binding.firstStageStatus.progress = listOfNotNull(selectedColumn, selectedFuel).size
    }
}

class NextStageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = TextView(context)

    /**
     * ViewPager2 resumes only the current page, so this text is rebuilt each time the page is
     * shown. An unpicked column or fuel name appears as "null".
     */
    override fun onResume() {
        super.onResume()
        val parent = parentFragment as FuelStationDetailFragment
        val fuel = parent.selectedFuel
        (view as TextView).text = "Column ${parent.selectedColumn?.columnNumber}, ${fuel?.name} ${fuel?.price.orEmpty()}"
    }
}
