/*
 * Robolectric tests that open MainActivity with station extras against a local HTTP stub of the
 * fuel service, then click rows in the column and fuel lists. openStation starts the stub once,
 * builds the activity, and runs the main looper until the prices response is posted, since loading
 * runs on a background thread. Start prints the screen for values given as JVM system properties.
 * FuelStationTest checks the screen against the stub's station 17 data.
 */
package ru.bratanor.carmile

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.bratanor.carmile.domain.ui.fuel_station_detail.FuelStationDetailFragment
import stubs.FuelServiceStub

// The start (see README).
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // An unset property gives null, and the fragment's !! argument getters then throw.
        val extras = listOf("stationId", "address", "apiKey", "service").map { it to System.getProperty(it) }
        with(openStation(*extras.toTypedArray())) {
            println("Address: " + findViewById<TextView>(R.id.address).text)
            println("Columns: " + texts(R.id.columnRecycler, R.id.columnNumber))
        }
    }
}

/**
 * The stub starts on first use and is then reused, since a second start on port 8080 would fail to
 * bind.
 */
private val server by lazy { FuelServiceStub.start() }

fun openStation(vararg extras: Pair<String, String>): MainActivity {
    // This is read only to trigger the lazy start.
    server
    val intent = Intent().apply { extras.forEach { putExtra(it.first, it.second) } }
    // setup() moves the activity to resumed, which runs onCreate and therefore the fragment's
    // load.
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // The requests run on a real thread, so the looper is idled until the prices value exists; it
    // is posted after the structure value.
    idleUntil { activity.detail.viewModel.stationFuelPrices.value != null }
    return activity
}

val MainActivity.detail get() = supportFragmentManager.fragments[0] as FuelStationDetailFragment

/**
 * This reads only rows attached as children, so rows scrolled off screen are left out.
 */
fun MainActivity.texts(list: Int, view: Int) = findViewById<RecyclerView>(list).run {
    (0 until childCount).map { getChildAt(it).findViewById<TextView>(view).text.toString() }
}

/**
 * Idles the main looper up to 1000 times, 10 ms apart, and returns once the condition holds. After
 * about 10 seconds it returns without failing, leaving the check to the next assertion. idleUntil
 * { true } idles once.
 */
fun idleUntil(condition: () -> Boolean) = repeat(1000) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    Thread.sleep(10)
}

@RunWith(RobolectricTestRunner::class)
class FuelStationTest {
    private fun station(id: String = "17", apiKey: String = "demo-key") =
        openStation("stationId" to id, "address" to "Lenina 1", "apiKey" to apiKey, "service" to "carmile")

    private fun MainActivity.pick(column: Int, fuel: Int? = null) {
        // Each click is followed by one looper idle. A null fuel returns from pick after the
        // column click.
        for ((list, position) in listOf(R.id.columnRecycler to column, R.id.fuelRecycler to fuel)) {
            // The row must already be laid out; otherwise !! throws.
            findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position ?: return)!!.itemView.performClick()
            idleUntil { true }
        }
    }

    private val MainActivity.next get() = findViewById<View>(R.id.nextButton)

    @Test
    fun open() = with(station()) {
        assertEquals("Lenina 1", findViewById<TextView>(R.id.address).text.toString())
        assertEquals(listOf("1", "2"), texts(R.id.columnRecycler, R.id.columnNumber))
    }

    @Test
    fun unknownStationHasNoColumns() = assertEquals(0, station("99").detail.columns.size)

    @Test
    fun pickColumnAndAnotherDropsTheFuel() = with(station()) {
        pick(0)
        assertEquals(listOf("AI-92"), texts(R.id.fuelRecycler, R.id.fuelTitle))
        assertEquals(View.GONE, next.visibility)
        // Picking another column afterwards should clear the chosen fuel and hide the next button
        // again.
        pick(0, 0)
        pick(1)
        assertEquals(listOf("AI-95", "Diesel"), texts(R.id.fuelRecycler, R.id.fuelTitle))
        assertEquals(View.GONE, next.visibility)
    }

    @Test
    fun pickFuel() = with(station()) {
        // pings lives in a shared object, so entries from earlier tests are cleared first.
        FuelServiceStub.pings.clear()
        pick(0, 0)
        // The ping request runs on its own thread, hence the wait.
        idleUntil { FuelServiceStub.pings.isNotEmpty() }
        assertEquals(listOf("ping: station 17, column 101, fuel 92, service carmile"), FuelServiceStub.pings)
        assertEquals(View.VISIBLE, next.visibility)
        assertTrue(detail.binding.stagesViewPager.isUserInputEnabled)
        // A progress of 2 means both a column and a fuel are chosen.
        assertEquals(2, detail.binding.firstStageStatus.progress)
    }

    @Test
    fun next() = with(station()) {
        pick(0, 0)
        next.performClick()
        idleUntil { true }
        assertEquals(1, detail.binding.stagesViewPager.currentItem)
        // Page 1 is the second fragment in the detail fragment's childFragmentManager.
        assertEquals("Column 1, AI-92 51.90", (detail.childFragmentManager.fragments[1].view as TextView).text)
    }

    @Test
    fun prices() = with(station()) {
        pick(1)
        // The second fuel of column 2 has no price entry, so its price shows empty.
        assertEquals(listOf("57.10", ""), texts(R.id.fuelRecycler, R.id.fuelPrice))
    }

    @Test
    fun rejectedSession() {
        // With a wrong key the stub answers 401. The screen should then show the toast, clear
        // these preferences, restart MainActivity and finish.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0)
        preferences.edit().putString("token", "t").commit()
        val activity = station(apiKey = "wrong")
        assertEquals(activity.getString(R.string.kill_auth_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(preferences.all.isEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
