package q.checkerv.Camera

import android.app.Activity
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Shows the preview of camera [cameraIndex], sized to fit inside the parent with the preview's
 * aspect kept. stop() ends the preview and releases the camera.
 */
@Suppress("DEPRECATION")
class CameraPreview(activity: Activity, cameraIndex: Int, layoutMode: LayoutMode) : SurfaceView(activity), SurfaceHolder.Callback {
    enum class LayoutMode { FitToParent }

    // A camera that cannot be opened (broken or in use) leaves the view empty, so the person can
    // still answer "abnormal".
    private var camera: Camera? = try { Camera.open(cameraIndex) } catch (e: RuntimeException) { null }
    private val previewSize: Camera.Size? = camera?.parameters?.previewSize
    private val portrait: Boolean

    init {
        // Rotates the preview to the screen as the Camera.setDisplayOrientation documentation shows.
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraIndex, info)
        val degrees = activity.windowManager.defaultDisplay.rotation * 90
        val rotation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
        camera?.setDisplayOrientation(rotation)
        portrait = rotation % 180 != 0
        holder.addCallback(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = previewSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The preview size is landscape; a portrait display shows it turned by 90 degrees.
        val width = if (portrait) size.height else size.width
        val height = if (portrait) size.width else size.height
        val scale = minOf(parentWidth.toFloat() / width, parentHeight.toFloat() / height)
        setMeasuredDimension((width * scale).toInt(), (height * scale).toInt())
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        camera?.stopPreview()
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    fun stop() {
        val cam = camera ?: return
        camera = null
        cam.stopPreview()
        cam.release()
    }
}
