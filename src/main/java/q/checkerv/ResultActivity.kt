/*
 * Drives a ListView straight from the TestResultItem enum. The adapter picks one of three layouts
 * by each item's viewType and fills it from the item's title and result text, and it re-reads them
 * every time the screen resumes. Sending reads device ids and test data from the app-wide
 * QcheckApplication instance and posts them as one JSON body. On success it stores the returned
 * resultCode before opening the next screen.
 */
package q.checkerv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import org.json.JSONObject
import q.checkerv.data.TestResultItem

/**
 * Lists every TestResultItem by its viewType. A test row re-runs that test alone; the bottom row sends the
 * results and then opens the LCD screen.
 */
class ResultActivity : AppCompatActivity() {
    private val items = TestResultItem.values()
    /**
     * Indexed by viewType(), so every item's viewType must be 0, 1 or 2: 0 is a title row, 1 a
     * test row and 2 the send row.
     */
    private val layouts = intArrayOf(R.layout.item_result_title, R.layout.item_result, R.layout.item_result_bottom)

    private val adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getViewTypeCount() = layouts.size
        // Must stay below getViewTypeCount. ListView hands back a convertView only from a row of
        // the same type, so getView can reuse it without checking which layout it holds.
        override fun getItemViewType(position: Int) = items[position].viewType()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = items[position]
            val view = convertView ?: layoutInflater.inflate(layouts[item.viewType()], parent, false)
            // Any viewType other than 0 and 1 is bound as the send row. Its click listener is set
            // again on every bind, replacing the earlier one.
            when (item.viewType()) {
                0 -> view.findViewById<TextView>(R.id.tvTitle).text = item.title()
                1 -> {
                    view.findViewById<TextView>(R.id.tvTitle).text = item.title()
                    view.findViewById<TextView>(R.id.tvResult).text = item.resultString()
                }
                else -> view.findViewById<Button>(R.id.btnSend).setOnClickListener { sendResult() }
            }
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        val list = findViewById<ListView>(R.id.resultList)
        list.adapter = adapter
        // Title and send rows reach this listener too; a row whose getIntent returns null starts
        // nothing.
        list.setOnItemClickListener { _, _, position, _ ->
            items[position].getIntent(this)?.let {
                startActivity(it)
                overridePendingTransition(R.anim.slide_from_right, R.anim.scale_small)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A single-check run comes back here with a new result.
        adapter.notifyDataSetChanged()
    }

    private fun sendResult() {
        val app = QcheckApplication.instance
        val results = JSONObject()
        // Only test rows (viewType 1) are sent, each keyed by its enum constant's name. For
        // example, the REAR_CAMERA row adds the key "REAR_CAMERA" with its serverString().
        items.filter { it.viewType() == 1 }.forEach { results.put(it.name, it.serverString()) }
        // An empty imei is replaced by uniqueID. A null promotion leaves special_info_id out,
        // since JSONObject.put with a null value removes the key.
        val body = JSONObject()
            .put("test_code", app.testData.testCode)
            .put("imei", app.imei.ifEmpty { app.uniqueID })
            .put("imei2", app.imei2)
            .put("model", app.model)
            .put("special_info_id", app.promotion?.id)
            .put("results", results)

        val loading = LoadingDialog()
        loading.show(fragmentManager, "loading")
        // Both callbacks dismiss the dialog first. On failure nothing is stored, and the send
        // button can be pressed again.
        app.jsonRequest(Request.Method.POST, Constants.SEND_RESULT, body, { jsonObject ->
            loading.dismiss()
            app.testData.resultCode = jsonObject.getString("resultCode")
            // save() runs after resultCode is set, so the stored test data includes the code the
            // server returned.
            app.testData.save()
            startActivity(Intent(this, LCDActivity::class.java))
            overridePendingTransition(R.anim.slide_from_right, R.anim.scale_small)
        }, {
            loading.dismiss()
            Toast.makeText(this, R.string.result_send_fail, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Back leaves the finished run for the main screen, closing the test screens above it.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        overridePendingTransition(R.anim.scale_bigger, R.anim.slide_to_right)
    }
}
