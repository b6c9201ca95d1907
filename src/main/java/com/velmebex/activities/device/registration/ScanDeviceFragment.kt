/*
 * Starting at the picture button, control passes through a camera permission check, the system
 * camera app and onActivityResult. The returned thumbnail is turned into luminance data and
 * decoded by ZXing. A readable code is stored in the shared registration view model, which then
 * starts the serial-number lookup while a loading dialog shows. An unreadable picture only shows a
 * toast and changes no state.
 */
package com.velmebex.activities.device.registration

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.DeviceManualRegistrationViewModel
import com.velmebex.utils.access.CameraPermission
import com.velmebex.utils.utilities.showToastMessage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Camera registration: a photo of the code printed on the device gives the serial number, which
 * then takes the same lookup, answers and back path as SerialNumberStepFragment.
 */
class ScanDeviceFragment : SerialNumberStepFragment() {

  private val deviceViewModel: DeviceManualRegistrationViewModel by activityViewModels()
  private var cameraPermission = CameraPermission()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val view = inflater.inflate(
      R.layout.fragment_scan_device,
      container,
      false
    )
    initActionBarNoMenuView(
      view,
      getString(R.string.device_register_title),
      R.drawable.ic_back_action
    )
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // With the camera permission granted, the capture starts at once; otherwise the permission is
    // requested and onRequestPermissionsResult starts the capture once it is granted.
    requireView().findViewById<Button>(R.id.btn_take_picture).setOnClickListener {
      if (cameraPermission.checkPermissions(context!!)) {
        takePicture()
      } else {
        cameraPermission.requestPermissions(this)
      }
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    // When the result is not granted, nothing happens and the user must tap the button again.
    if (cameraPermission.isPermissionsResultGranted(requestCode, grantResults)) {
      takePicture()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled capture or a result for another request is ignored.
    if (resultCode == RESULT_OK && requestCode == cameraPermission.REQUEST_CODE_TAKE_PICTURE) {
      // The camera app answers a small bitmap under the "data" extra.
      val serialNumber = (data?.extras?.get("data") as Bitmap?)?.let { readCode(it) }
      // A missing picture and an unreadable code both end here, leaving the stored serial number
      // unchanged.
      if (serialNumber == null) {
        requireContext().showToastMessage("Code not readable")
        return
      }
      // Set before the lookup starts, since findDeviceBySerialNumber is called without the number.
      deviceViewModel.setSerialNumber(serialNumber)
      deviceViewModel.findDeviceBySerialNumber()
      deviceViewModel.showLoading(fragmentManager!!)
    }
  }

  private fun takePicture() {
    startActivityForResult(
      Intent(MediaStore.ACTION_IMAGE_CAPTURE),
      cameraPermission.REQUEST_CODE_TAKE_PICTURE
    )
  }

  /**
   * The text of the code in the picture (QR, Data Matrix, bar codes...), or null when none can
   * be read.
   */
  private fun readCode(bitmap: Bitmap): String? {
    // getPixels fills one ARGB int per pixel, row by row with the width as stride, so a 160x120
    // thumbnail gives 19200 ints.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return try {
      // HybridBinarizer turns the grey levels into black and white with local thresholds.
      // MultiFormatReader tries each supported format and throws a ReaderException when none
      // decodes.
      MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
      null
    }
  }
}
