/*
 * Checks location services. Each resume calls startTest, which asks the GPS and network providers
 * for a single update when fine-location permission is granted, and then starts the countdown. A
 * delivered fix records a pass. At a count of 0, tick passes if either provider is enabled and
 * fails only if both are off. isTestStarted gates the listener and goNext, and goNext removes any
 * outstanding requests before moving on.
 */
package q.checkerv.Network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class LocationActivity : TestBaseActivity() {
    lateinit var locationManager: LocationManager
    private var isTestStarted: Boolean = false

    private val locationListener: LocationListener = object : LocationListener {

        override fun onLocationChanged(location: Location) {
            // A fix that arrives after goNext has cleared the flag is ignored.
            if (isTestStarted) {
                success()
            }
        }


        // The provider callbacks do nothing, because only a delivered location affects the result.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String) {

        }

        override fun onProviderDisabled(provider: String) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            findViewById<ImageButton>(R.id.btnBack).apply {
                setOnClickListener {
                    goNext()
                }
                visibility = View.VISIBLE
            }
        }
        findViewById<Button>(R.id.btnSkip).setOnClickListener { skip() }
    }

    override fun onResume() {
        super.onResume()
        startTest()

    }

    fun startTest() {
        if (isTestStarted) {
            return
        }
        // The flag is set before the permission check. Without ACCESS_FINE_LOCATION no update is
        // requested, but the countdown still runs and tick decides the result.
        isTestStarted = true
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A null looper delivers the update on the calling thread's looper, which here is
                // the main thread. Both providers are asked when enabled, and whichever answers
                // first passes the test.
                locationManager.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER,
                    locationListener,
                    null
                )
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestSingleUpdate(
                    LocationManager.NETWORK_PROVIDER,
                    locationListener,
                    null
                )
            }
        }
        startCount()
    }

    override fun tick(count: Int) {
        super.tick(count)
        findViewById<TextView>(R.id.tvCount).apply { text = count.toString() }
        if (count == 0) {
            // At 0 the test passes when either provider is enabled, even with no fix received. For
            // example, GPS off, network on and no fix gives a pass, while both off gives a fail.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ) {
                success()
            } else {
                fail()
            }
        }
    }

    private fun success() {
        QcheckApplication.instance.testData.locationResult = TestResult.TEST_PASS
        goNext()
    }

    private fun fail() {
        QcheckApplication.instance.testData.locationResult = TestResult.TEST_FAIL
        goNext()
    }

    private fun skip() {
        QcheckApplication.instance.testData.locationResult = TestResult.TEST_SKIP
        goNext()
    }


    override fun goNext() {
        // A call with no run active returns here, so listener removal, timer cancel and navigation
        // happen once per run.
        if (!isTestStarted) {
            return
        }
        // Drops the update requests that no fix has answered yet.
        locationManager.removeUpdates(locationListener)
        cancelTimer()
        // Clearing the flag lets the next onResume start a new run.
        isTestStarted = false
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        }
    }
}
