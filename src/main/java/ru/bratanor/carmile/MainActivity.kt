/*
 * Shows the fuel station detail screen when the launching intent has a stationId extra. All intent
 * extras become the fragment's arguments. Without that extra the activity sets no content.
 */
package ru.bratanor.carmile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.bratanor.carmile.domain.ui.fuel_station_detail.FuelStationDetailFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is skipped on recreation because the fragment manager restores the earlier fragment
        // itself. Without the check, a fresh fragment would replace the restored one and start a
        // second load.
        if (savedInstanceState == null && intent.hasExtra("stationId")) {
            val station = FuelStationDetailFragment().apply { arguments = intent.extras }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, station).commit()
        }
    }
}
