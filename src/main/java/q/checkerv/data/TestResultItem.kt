/*
 * Models the rows of a device test result list as one enum: five group headers, the test items
 * under each header, and a final bottom row, declared in display order. viewType() sorts rows into
 * header (0), item (1) or bottom (2). title(), resultString() and serverString() look up a row's
 * text, reading strings and the shared testData from QcheckApplication.instance on every call
 * rather than storing them. canRetest() combines the row kind with the current display result.
 * getIntent() relies on canRetest() to decide whether to build an Intent that reopens that row's
 * test in single-check mode.
 */
package q.checkerv.data

import android.content.Context
import android.content.Intent

import q.checkerv.Button.BackBtnActivity
import q.checkerv.Button.HomeBtnActivity
import q.checkerv.Button.MenuBtnActivity
import q.checkerv.Button.PwrBtnActivity
import q.checkerv.Button.VolDownActivity
import q.checkerv.Button.VolUpActivity
import q.checkerv.Camera.CameraActivity
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.EarphoneJack.EarphonJackActivity
import q.checkerv.Network.BTActivity
import q.checkerv.Network.LocationActivity
import q.checkerv.Network.WifiActivity
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.Sensor.LightSensorActivity
import q.checkerv.Sensor.ProximityActivity
import q.checkerv.Sensor.SensorActivity
import q.checkerv.SpeakerMic.SpkMicActivity
import q.checkerv.Touch.MultiTouchActivity
import q.checkerv.Touch.TouchActivity
import q.checkerv.Vibrator.VibratorActivity

/**
 * Each *_TITLE constant comes directly before the items of its group, and BOTTOM_VIEW comes last.
 * A new test item therefore belongs after its header, and it must also be added to the when blocks
 * in title(), resultString(), serverString() and getIntent().
 */
enum class TestResultItem {
NETWORK_TITLE,
  WIFI,
  BLUETOOTH,
  GPS,

SENSOR_TITLE,
  ACCELOMETER,
  GYRO,
  MAGNETOMETER,
  PROXIMITY,
  LIGHT,

TOUCH_TITLE,
  TOUCH,
  MULTI_TOUCH,

BUTTON_TITLE,
  HOME,
  PWR,
  VOL_UP,
  VOL_DOWN,
  BACK,
  MENU,

OTHERS_TITLE,
  VIB,
  FRONT_CAMERA,
  REAR_CAMERA,
  SPK_MIC,
  EAR_JACK,
  /**
   * BOTTOM_VIEW has no title, no result and no intent. It falls through to the else branches and
   * is the only constant with view type 2.
   */
  BOTTOM_VIEW;

  /**
   * Returns 0 for the five header constants, 2 for BOTTOM_VIEW and 1 for everything else. For
   * example, GYRO gives 1 and TOUCH_TITLE gives 0. A new test item gets 1 with no change here, but
   * a new header must be added to the first branch or it is treated as an item.
   */
  fun viewType(): Int {
    return when (this) {
      NETWORK_TITLE,
      SENSOR_TITLE,
      TOUCH_TITLE,
      BUTTON_TITLE,
      OTHERS_TITLE -> 0
      BOTTOM_VIEW -> 2
      else -> 1
    }
  }

  /**
   * Resolves a string resource through the application singleton each time, so
   * QcheckApplication.instance must be initialised before any row is rendered. BOTTOM_VIEW reaches
   * the else branch and gets an empty string.
   */
  fun title(): String {
    return when (this) {
      NETWORK_TITLE -> QcheckApplication.instance.getString(R.string.group_title_network)
      WIFI -> QcheckApplication.instance.getString(R.string.group_subtitle_wifi)
      BLUETOOTH -> QcheckApplication.instance.getString(R.string.group_subtitle_bt)
      GPS -> QcheckApplication.instance.getString(R.string.group_subtitle_gps)

      SENSOR_TITLE -> QcheckApplication.instance.getString(R.string.group_title_sensor)
      ACCELOMETER -> QcheckApplication.instance.getString(R.string.group_subtitle_accelo)
      GYRO -> QcheckApplication.instance.getString(R.string.group_subtitle_gyro)
      MAGNETOMETER -> QcheckApplication.instance.getString(R.string.group_subtitle_mag)
      PROXIMITY -> QcheckApplication.instance.getString(R.string.group_subtitle_pro)
      LIGHT -> QcheckApplication.instance.getString(R.string.group_subtitle_light)

      TOUCH_TITLE -> QcheckApplication.instance.getString(R.string.group_title_touch)
      TOUCH -> QcheckApplication.instance.getString(R.string.group_subtitle_touch)
      MULTI_TOUCH -> QcheckApplication.instance.getString(R.string.group_subtitle_multouch)

      BUTTON_TITLE -> QcheckApplication.instance.getString(R.string.group_title_button)
      HOME -> QcheckApplication.instance.getString(R.string.group_subtitle_btnhome)
      PWR -> QcheckApplication.instance.getString(R.string.group_subtitle_btnonoff)
      VOL_UP -> QcheckApplication.instance.getString(R.string.group_subtitle_btnvolup)
      VOL_DOWN -> QcheckApplication.instance.getString(R.string.group_subtitle_btnvoldn)
      BACK -> QcheckApplication.instance.getString(R.string.group_subtitle_btnback)
      MENU -> QcheckApplication.instance.getString(R.string.group_subtitle_btnmenu)

      OTHERS_TITLE -> QcheckApplication.instance.getString(R.string.group_title_others)
      VIB -> QcheckApplication.instance.getString(R.string.group_subtitle_vibrator)
      FRONT_CAMERA -> QcheckApplication.instance.getString(R.string.group_subtitle_front_camera)
      REAR_CAMERA -> QcheckApplication.instance.getString(R.string.group_subtitle_rear_camera)
      SPK_MIC -> QcheckApplication.instance.getString(R.string.group_subtitle_spk_mic)
      EAR_JACK -> QcheckApplication.instance.getString(R.string.group_subtitle_earphone)
      else -> ""
    }
  }

  /**
   * Reads the current value from the shared testData on each call, so a row shows updated results
   * without the enum holding any state. Headers and BOTTOM_VIEW return an empty string.
   */
  fun resultString(): String {
    return when (this) {
      WIFI -> QcheckApplication.instance.testData.wifiResult.toResultViewString()
      BLUETOOTH -> QcheckApplication.instance.testData.bluetoothResult.toResultViewString()
      GPS -> QcheckApplication.instance.testData.locationResult.toResultViewString()
      ACCELOMETER -> QcheckApplication.instance.testData.accelometerResult.toResultViewString()
      GYRO -> QcheckApplication.instance.testData.gyroResult.toResultViewString()
      MAGNETOMETER -> QcheckApplication.instance.testData.magnetometerResult.toResultViewString()
      PROXIMITY -> QcheckApplication.instance.testData.proximityResult.toResultViewString()
      LIGHT -> QcheckApplication.instance.testData.lightResult.toResultViewString()
      TOUCH -> QcheckApplication.instance.testData.touchResult.toResultViewString()
      MULTI_TOUCH -> QcheckApplication.instance.testData.multiTouchResult.toResultViewString()
      HOME -> QcheckApplication.instance.testData.btnHomeResult.toResultViewString()
      PWR -> QcheckApplication.instance.testData.btnPwrResult.toResultViewString()
      VOL_UP -> QcheckApplication.instance.testData.btnVolUpResult.toResultViewString()
      VOL_DOWN -> QcheckApplication.instance.testData.btnVolDnResult.toResultViewString()
      BACK -> QcheckApplication.instance.testData.btnBackResult.toResultViewString()
      MENU -> QcheckApplication.instance.testData.btnMenuResult.toResultViewString()
      VIB -> QcheckApplication.instance.testData.vibratorResult.toResultViewString()
      FRONT_CAMERA -> QcheckApplication.instance.testData.frontCameraResult.toResultViewString()
      REAR_CAMERA -> QcheckApplication.instance.testData.rearCameraResult.toResultViewString()
      // SPK_MIC is the only item whose result is computed by calSpkMicResult() instead of being
      // read from a stored property, so it is recalculated on every call.
      SPK_MIC -> QcheckApplication.instance.testData.calSpkMicResult().toResultViewString()
      EAR_JACK -> QcheckApplication.instance.testData.earPhoneResult.toResultViewString()
      else -> ""
    }
  }

  /**
   * Follows the same item-to-result mapping as resultString(), but formats each result with
   * serverValue() instead of toResultViewString(). The two when blocks must stay in step, or a row
   * could show one result and report another.
   */
  fun serverString(): String {
    return when (this) {
      WIFI -> QcheckApplication.instance.testData.wifiResult.serverValue()
      BLUETOOTH -> QcheckApplication.instance.testData.bluetoothResult.serverValue()
      GPS -> QcheckApplication.instance.testData.locationResult.serverValue()
      ACCELOMETER -> QcheckApplication.instance.testData.accelometerResult.serverValue()
      GYRO -> QcheckApplication.instance.testData.gyroResult.serverValue()
      MAGNETOMETER -> QcheckApplication.instance.testData.magnetometerResult.serverValue()
      PROXIMITY -> QcheckApplication.instance.testData.proximityResult.serverValue()
      LIGHT -> QcheckApplication.instance.testData.lightResult.serverValue()
      TOUCH -> QcheckApplication.instance.testData.touchResult.serverValue()
      MULTI_TOUCH -> QcheckApplication.instance.testData.multiTouchResult.serverValue()
      HOME -> QcheckApplication.instance.testData.btnHomeResult.serverValue()
      PWR -> QcheckApplication.instance.testData.btnPwrResult.serverValue()
      VOL_UP -> QcheckApplication.instance.testData.btnVolUpResult.serverValue()
      VOL_DOWN -> QcheckApplication.instance.testData.btnVolDnResult.serverValue()
      BACK -> QcheckApplication.instance.testData.btnBackResult.serverValue()
      MENU -> QcheckApplication.instance.testData.btnMenuResult.serverValue()
      VIB -> QcheckApplication.instance.testData.vibratorResult.serverValue()
      FRONT_CAMERA -> QcheckApplication.instance.testData.frontCameraResult.serverValue()
      REAR_CAMERA -> QcheckApplication.instance.testData.rearCameraResult.serverValue()
      SPK_MIC -> QcheckApplication.instance.testData.calSpkMicResult().serverValue()
      EAR_JACK -> QcheckApplication.instance.testData.earPhoneResult.serverValue()
      else -> ""
    }
  }

  /**
   * Returns true only for item rows whose display string differs from that of
   * TestResult.NOT_AVAILABLE. For a header, viewType() is 0, so && short-circuits and
   * resultString() is never called. An item whose result renders the same as NOT_AVAILABLE gets
   * false, which means getIntent() returns null for it. The check compares display strings, not
   * result values.
   */
  fun canRetest(): Boolean {
    return viewType() == 1 && resultString() != TestResult.NOT_AVAILABLE.toResultViewString()
  }

  /**
   * Returns null when canRetest() is false. Otherwise it returns an explicit Intent that targets
   * the activity for this item and is built with the caller's context. The caller is responsible
   * for starting it.
   */
  fun getIntent(context: Context): Intent? {
    if (canRetest()) {
      return when (this) {
        WIFI -> {
          Intent(context, WifiActivity::class.java).apply {
            // Every retest intent sets EXTRA_SINGLE_CHECK to true, which the receiving activity reads.
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        BLUETOOTH -> {
          Intent(context, BTActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        GPS -> {
          Intent(context, LocationActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        // ACCELOMETER, GYRO and MAGNETOMETER all open SensorActivity with identical extras. The
        // intent itself does not say which of the three sensors was chosen.
        ACCELOMETER -> {
          Intent(context, SensorActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        GYRO -> {
          Intent(context, SensorActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        // PROXIMITY and LIGHT each have their own activity, unlike the other sensor items, which
        // share SensorActivity.
        PROXIMITY -> {
          Intent(context, ProximityActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        MAGNETOMETER -> {
          Intent(context, SensorActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        LIGHT -> {
          Intent(context, LightSensorActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        TOUCH -> {
          Intent(context, TouchActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        MULTI_TOUCH -> {
          Intent(context, MultiTouchActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        // Each button item maps to its own activity class, and no extra besides EXTRA_SINGLE_CHECK
        // identifies the button.
        HOME -> {
          Intent(context, HomeBtnActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        PWR -> {
          Intent(context, PwrBtnActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        VOL_UP -> {
          Intent(context, VolUpActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        VOL_DOWN -> {
          Intent(context, VolDownActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        BACK -> {
          Intent(context, BackBtnActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        MENU -> {
          Intent(context, MenuBtnActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        VIB -> {
          Intent(context, VibratorActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        // FRONT_CAMERA and REAR_CAMERA share CameraActivity. The CAMERA_TYPE extra is the only
        // thing that tells it which camera to open, so dropping that line would make both rows
        // start the same test.
        FRONT_CAMERA -> {
          Intent(context, CameraActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
            putExtra(CameraActivity.CAMERA_TYPE, CameraActivity.FRONT_CAMERA)
          }
        }
        REAR_CAMERA -> {
          Intent(context, CameraActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
            putExtra(CameraActivity.CAMERA_TYPE, CameraActivity.REAR_CAMERA)
          }
        }
        // SPK_MIC opens its activity with only the single-check flag, even though its displayed
        // result comes from calSpkMicResult().
        SPK_MIC -> {
          Intent(context, SpkMicActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        EAR_JACK -> {
          Intent(context, EarphonJackActivity::class.java).apply {
            putExtra(EXTRA_SINGLE_CHECK, true)
          }
        }
        else -> null
      }
    }
    // Reached whenever canRetest() is false: for headers, for BOTTOM_VIEW, and for items whose
    // result displays as not available.
    return null
  }
}
