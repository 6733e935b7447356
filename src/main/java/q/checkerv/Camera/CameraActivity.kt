/*
 * Shows a live preview from the front or rear camera, chosen by the CAMERA_TYPE extra. The Normal
 * and Abnormal buttons store pass or fail in the matching front or rear field of the shared test
 * data before goNext moves on. onResume looks up a camera facing the wanted way and adds a new
 * CameraPreview to the preview container. onPause stops that preview and removes it, so every
 * resume builds its own. Unlike the button checks, this screen has no countdown and no skip.
 */
package q.checkerv.Camera

import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import q.checkerv.EXTRA_SINGLE_CHECK
import q.checkerv.QcheckApplication
import q.checkerv.R
import q.checkerv.TestBaseActivity
import q.checkerv.data.TestResult

class CameraActivity: TestBaseActivity() {
    private val btnBack by lazy { findViewById<ImageButton>(R.id.btnBack) }
    private val tvTitle by lazy { findViewById<TextView>(R.id.tvTitle) }
    private val cameraPreview by lazy { findViewById<RelativeLayout>(R.id.cameraPreview) }
    private val btnNormal by lazy { findViewById<Button>(R.id.btnNormal) }
    private val btnAbnormal by lazy { findViewById<Button>(R.id.btnAbnormal) }
    /**
     * CAMERA_TYPE is the intent extra key, and FRONT_CAMERA (1) and REAR_CAMERA (2) are the values
     * it carries.
     */
    companion object {
        val CAMERA_TYPE: String = "activity type"
        val FRONT_CAMERA: Int = 1
        val REAR_CAMERA: Int = 2
    }

    lateinit var preView: CameraPreview
    /**
     * Assigned only in onCreate from the intent; the private setter keeps outside code from
     * changing it.
     */
    var cameraType: Int = FRONT_CAMERA
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            btnBack.setOnClickListener { goNext() }
            btnBack.visibility = View.VISIBLE
        }


        // A missing extra means front. The title and result code treat every value other than
        // FRONT_CAMERA as rear, but onResume matches only REAR_CAMERA, so a value of 3 shows the
        // rear title with no preview.
        cameraType = intent.getIntExtra(CAMERA_TYPE, FRONT_CAMERA)

        if(cameraType == FRONT_CAMERA) {
            tvTitle.text = resources.getText(R.string.camera_title_front)
        }
        else {
            tvTitle.text = resources.getText(R.string.camera_title_rear)
        }

        btnNormal.setOnClickListener { success() }
        btnAbnormal.setOnClickListener { fail() }
    }

    override fun onResume() {
        super.onResume()
        // Stays -1 when no camera matches, including on a device reporting zero cameras, where the
        // loop runs no iterations.
        var cameraIndex = -1
        val cameraNumber = Camera.getNumberOfCameras()

        // Find the first camera facing the requested direction
        for (i in 0..cameraNumber-1) {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(i, cameraInfo)
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraType == FRONT_CAMERA) {
                cameraIndex = i
                Log.d("CAMERA", "Camera found")
                break
            }
            else if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraType == REAR_CAMERA) {
                cameraIndex = i
                Log.d("CAMERA", "Camera found")
                break
            }

        }

        // Without a match no preview is added, yet the Normal and Abnormal buttons still record a
        // result.
        if(cameraIndex != -1) {
            preView = CameraPreview(
                this,
                cameraIndex,
                CameraPreview.LayoutMode.FitToParent
            )
            val previewLp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            // The preview is sized to wrap its content and centered. CameraPreview receives
            // FitToParent for its own sizing.
            previewLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            // Index 0 puts the preview first among the container's children, so any other children
            // draw on top of it.
            cameraPreview.addView(preView, 0, previewLp)
        }
    }

    override fun onPause() {
        super.onPause()

        // preView is lateinit and stays unset when no camera matched, and this check keeps that
        // case from throwing.
        if (::preView.isInitialized) {
            preView.stop()
            // onResume adds a new preview, so the stopped one leaves the screen.
            cameraPreview.removeView(preView)
        }
    }

    private fun success() {
        // Only FRONT_CAMERA writes the front field, and any other type writes the rear field.
        if(cameraType == FRONT_CAMERA) {
            QcheckApplication.instance.testData.frontCameraResult = TestResult.TEST_PASS
        }
        else {
            QcheckApplication.instance.testData.rearCameraResult = TestResult.TEST_PASS

        }

        goNext()
    }

    private fun fail() {
        if(cameraType == FRONT_CAMERA) {
            QcheckApplication.instance.testData.frontCameraResult = TestResult.TEST_FAIL
        }
        else {
            QcheckApplication.instance.testData.rearCameraResult = TestResult.TEST_FAIL
        }

        goNext()
    }

    /**
     * There is no started flag here, so each button press navigates. In single-check mode the
     * activity just finishes.
     */
    override fun goNext() {
        if (intent.getBooleanExtra(EXTRA_SINGLE_CHECK, false)) {
            finish()
        } else {
            startActivity(QcheckApplication.instance.getNextActivityIntent(this))
        }
    }
}
