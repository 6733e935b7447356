/*
 * Holds one device check's per-item results as TestResult values and persists them as JSON in a
 * file named resultData in the app cache directory. Construction runs dataInit, which sets every
 * result to NOT_TEST, and then load, which overwrites those defaults from the file if it exists.
 * toJson stores each field as its enum name, and fromJson reads it back with valueOf. The
 * speaker/mic results are packed into one comma-joined string. save writes to the same path that
 * load reads.
 */
package q.checkerv.data

import java.io.File

import org.json.JSONObject

import q.checkerv.QcheckApplication

class TestData {
    /**
     * dataInit clears this, but toJson and fromJson never touch it, so it is not carried across a
     * save and load.
     */
    var testCode : String? = null
    var resultCode : String? = null
    lateinit var wifiResult : TestResult
    lateinit var bluetoothResult : TestResult
    lateinit var locationResult : TestResult
    lateinit var accelometerResult : TestResult
    lateinit var magnetometerResult : TestResult
    lateinit var gyroResult : TestResult
    lateinit var proximityResult : TestResult
    lateinit var lightResult : TestResult
    lateinit var touchResult : TestResult
    lateinit var multiTouchResult : TestResult
    lateinit var btnHomeResult : TestResult
    lateinit var btnMenuResult : TestResult
    lateinit var btnBackResult : TestResult
    lateinit var btnPwrResult : TestResult
    lateinit var btnVolUpResult : TestResult
    lateinit var btnVolDnResult : TestResult
    lateinit var vibratorResult : TestResult
    lateinit var frontCameraResult : TestResult
    lateinit var rearCameraResult : TestResult
    /**
     * dataInit creates ten entries, but fromJson replaces the array with as many entries as the
     * stored string holds.
     */
    lateinit var spkMicResult : Array<TestResult>
    lateinit var earPhoneResult : TestResult
    /**
     * dataInit must run before load, because fromJson returns early when resultCode is empty and
     * then assigns none of the lateinit fields. Without this order, reading those fields would
     * throw.
     */
    init {
        dataInit()
        load()
    }

    fun dataInit() {
        testCode = null
        resultCode = null
        wifiResult = TestResult.NOT_TEST
        bluetoothResult = TestResult.NOT_TEST
        locationResult = TestResult.NOT_TEST
        accelometerResult = TestResult.NOT_TEST
        magnetometerResult = TestResult.NOT_TEST
        gyroResult = TestResult.NOT_TEST
        proximityResult = TestResult.NOT_TEST
        lightResult = TestResult.NOT_TEST
        touchResult = TestResult.NOT_TEST
        multiTouchResult = TestResult.NOT_TEST
        btnHomeResult = TestResult.NOT_TEST
        btnMenuResult = TestResult.NOT_TEST
        btnBackResult = TestResult.NOT_TEST
        btnPwrResult = TestResult.NOT_TEST
        btnVolUpResult = TestResult.NOT_TEST
        btnVolDnResult = TestResult.NOT_TEST
        vibratorResult = TestResult.NOT_TEST
        frontCameraResult = TestResult.NOT_TEST
        rearCameraResult = TestResult.NOT_TEST
        spkMicResult = Array<TestResult>(10, { TestResult.NOT_TEST })
        earPhoneResult = TestResult.NOT_TEST
    }

    /**
     * Folds the speaker/mic slots into one result in a fixed priority: skip beats pass, and pass
     * beats fail. For example, [TEST_FAIL, TEST_PASS, NOT_TEST, …] gives TEST_PASS, and a SKIP
     * anywhere gives TEST_SKIP. Only an array with no SKIP, PASS or FAIL reaches NOT_TEST.
     */
    fun calSpkMicResult () : TestResult {
        if (spkMicResult.contains(TestResult.TEST_SKIP)) {
            return TestResult.TEST_SKIP
        } else if (spkMicResult.contains(TestResult.TEST_PASS)) {
            return TestResult.TEST_PASS
        } else if (spkMicResult.contains(TestResult.TEST_FAIL)) {
            return TestResult.TEST_FAIL
        }

        return TestResult.NOT_TEST
    }

    fun save() {
        // Uses the same path as load, so a save is what the next construction reads back.
        val fileName = QcheckApplication.instance.cacheDir.absolutePath + "/resultData"
        // writeText replaces the whole file with the new JSON rather than appending to it.
        File(fileName).writeText(this.toJson().toString())
    }

    fun load() {
        val fileName = QcheckApplication.instance.cacheDir.absolutePath + "/resultData"

        val file = File(fileName)
        /* If previous one exists, load it first */
        if (file.exists()) {
            // The JSONObject constructor throws on text that is not valid JSON, and fromJson's
            // getString and valueOf calls throw on a missing key or an unknown enum name. Any of
            // these exceptions propagates out of the constructor.
            fromJson(JSONObject(file.readText()))
        }
    }

    fun toJson() : JSONObject {
        var jsonObject = JSONObject()

        // A null resultCode is stored as an empty string, which fromJson treats as "no saved
        // results."
        jsonObject.put("resultCode", if (resultCode == null) "" else resultCode)
        jsonObject.put("wifiResult", wifiResult.name)
        jsonObject.put("bluetoothResult", bluetoothResult.name)
        jsonObject.put("locationResult", locationResult.name)
        jsonObject.put("accelometerResult", accelometerResult.name)
        jsonObject.put("magnetometerResult", magnetometerResult.name)
        jsonObject.put("gyroResult", gyroResult.name)
        jsonObject.put("proximityResult", proximityResult.name)
        jsonObject.put("lightResult", lightResult.name)
        jsonObject.put("touchResult", touchResult.name)
        jsonObject.put("multiTouchResult", multiTouchResult.name)
        jsonObject.put("btnHomeResult", btnHomeResult.name)
        jsonObject.put("btnMenuResult", btnMenuResult.name)
        jsonObject.put("btnBackResult", btnBackResult.name)
        jsonObject.put("btnPwrResult", btnPwrResult.name)
        jsonObject.put("btnVolUpResult", btnVolUpResult.name)
        jsonObject.put("btnVolDnResult", btnVolDnResult.name)
        jsonObject.put("vibratorResult", vibratorResult.name)
        jsonObject.put("frontCameraResult", frontCameraResult.name)
        jsonObject.put("rearCameraResult", rearCameraResult.name)

        // For example, ten NOT_TEST slots become "NOT_TEST,NOT_TEST,…" with nine commas. This
        // format relies on enum names containing no comma.
        jsonObject.put("spkMicResult", spkMicResult.map{it.name}.joinToString(","))
        jsonObject.put("earPhoneResult", earPhoneResult.name)

        return jsonObject
    }

    fun fromJson(jsonObject: JSONObject) {
        // getString throws if the key is absent, so a file without resultCode cannot be loaded.
        resultCode = jsonObject.getString("resultCode")
        // The empty string written by toJson for a null resultCode ends loading here. Every other
        // field keeps the value it already had, which is NOT_TEST when called from init.
        if (resultCode == "") {
            resultCode = null
            return
        }
        wifiResult = TestResult.valueOf(jsonObject.getString("wifiResult"))
        bluetoothResult = TestResult.valueOf(jsonObject.getString("bluetoothResult"))
        locationResult = TestResult.valueOf(jsonObject.getString("locationResult"))
        accelometerResult = TestResult.valueOf(jsonObject.getString("accelometerResult"))
        magnetometerResult = TestResult.valueOf(jsonObject.getString("magnetometerResult"))
        gyroResult = TestResult.valueOf(jsonObject.getString("gyroResult"))
        proximityResult = TestResult.valueOf(jsonObject.getString("proximityResult"))
        lightResult = TestResult.valueOf(jsonObject.getString("lightResult"))
        touchResult = TestResult.valueOf(jsonObject.getString("touchResult"))
        multiTouchResult = TestResult.valueOf(jsonObject.getString("multiTouchResult"))
        btnHomeResult = TestResult.valueOf(jsonObject.getString("btnHomeResult"))
        btnMenuResult = TestResult.valueOf(jsonObject.getString("btnMenuResult"))
        btnBackResult = TestResult.valueOf(jsonObject.getString("btnBackResult"))
        btnPwrResult = TestResult.valueOf(jsonObject.getString("btnPwrResult"))
        btnVolUpResult = TestResult.valueOf(jsonObject.getString("btnVolUpResult"))
        btnVolDnResult = TestResult.valueOf(jsonObject.getString("btnVolDnResult"))
        vibratorResult = TestResult.valueOf(jsonObject.getString("vibratorResult"))
        frontCameraResult = TestResult.valueOf(jsonObject.getString("frontCameraResult"))
        rearCameraResult = TestResult.valueOf(jsonObject.getString("rearCameraResult"))

        // Reverses the join in toJson. A string of three names yields a three-element array, not
        // ten.
        spkMicResult = jsonObject.getString("spkMicResult").split(",").map {TestResult.valueOf(it)}.toTypedArray()

        earPhoneResult = TestResult.valueOf(jsonObject.getString("earPhoneResult"))
    }
}
