/*
 * Checks Bluetooth by scanning for nearby devices. Each resume calls startTest, which gets the
 * adapter, switches it on if needed, registers btReceiver for ACTION_FOUND and starts discovery
 * and the countdown. The first device found records a pass, a count of 0 records a fail, and a
 * missing adapter records not available. isTestStarted tracks whether a run is live, and goNext
 * and onDestroy read it so the receiver is unregistered only once. All outcomes write
 * bluetoothResult and leave through goNext.
 */
package q.checkerv.Network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class BTActivity : TestBaseActivity() {


    // Null on a device without Bluetooth.
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var isTestStarted: Boolean = false
    private var btReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any single discovered device is enough to pass, and the device itself is not
            // inspected.
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> success()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bt)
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

        // onResume runs on every return to the screen. This guard stops a second receiver
        // registration and discovery while a run is active.
        if (isTestStarted) {
            return
        }
        //获取蓝牙适配器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18 the adapter comes from BluetoothManager, and older releases use the
            // static default adapter.
            val bluetoothManager: BluetoothManager =
                getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = bluetoothManager.adapter
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }
        val adapter = bluetoothAdapter
        // A phone without Bluetooth has nothing to test.
        if (adapter == null) {
            // The flag is set before notAvailable so that goNext gets past its isTestStarted
            // guard. The adapter null check in goNext then skips cancelDiscovery and unregister.
            isTestStarted = true
            notAvailable()
            return
        }
        if (!adapter.isEnabled) {
            adapter.enable()
        }

        // The receiver is registered only here, after the null check. That is why goNext
        // unregisters only when an adapter exists.
        registerReceiver(btReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        adapter.startDiscovery()
        isTestStarted = true
        startCount()
    }


    override fun tick(count: Int) {
        super.tick(count)
        findViewById<TextView>(R.id.tvCount).apply { text = count.toString() }
        if (count == 0) {
            fail()
        }
    }

    private fun success() {
        QcheckApplication.instance.testData.bluetoothResult = TestResult.TEST_PASS
        goNext()
    }

    private fun fail() {
        QcheckApplication.instance.testData.bluetoothResult = TestResult.TEST_FAIL
        goNext()
    }

    private fun skip() {
        QcheckApplication.instance.testData.bluetoothResult = TestResult.TEST_SKIP
        goNext()
    }

    private fun notAvailable() {
        QcheckApplication.instance.testData.bluetoothResult = TestResult.NOT_AVAILABLE
        goNext()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen closed before any result still holds its receiver.
        if (isTestStarted) unregisterReceiver(btReceiver)
    }


    override fun goNext() {
        if (!isTestStarted) {
            return
        }
        // Without an adapter no discovery or receiver was started.
        bluetoothAdapter?.let {
            it.cancelDiscovery()
            unregisterReceiver(btReceiver)
        }
        cancelTimer()
        // Clearing the flag makes onDestroy skip its unregister, and it lets a later resume start
        // a fresh run.
        isTestStarted = false
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))

        }
    }
}
