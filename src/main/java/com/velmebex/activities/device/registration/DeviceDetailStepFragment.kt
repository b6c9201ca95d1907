/*
 * Runs one step of device registration, where the user names a device and may attach a photo; the
 * same screen also edits an existing device when the shared operation is EDIT. Two activity-scoped
 * view models carry the state: DeviceViewModel holds the current operation and the selected
 * device, and DeviceManualRegistrationViewModel holds the registration request, uploads images and
 * saves details. A photo goes from the permission check to a camera-or-gallery dialog, then to
 * onActivityResult, which previews it and starts an upload. The done button saves the name, and
 * the status observer then routes to the success screen or, when editing, reloads the device and
 * returns to its detail screen once devicesOperation becomes DEVICE_DETAIL. Each loading dialog
 * shown before an asynchronous call is hidden in one of the two observers.
 */
package com.velmebex.activities.device.registration

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import com.velmebex.R
import com.velmebex.activities.utils.base.BackPressAction
import com.velmebex.activities.utils.base.BaseFragment
import com.velmebex.activities.utils.viewModel.DeviceManualRegistrationViewModel
import com.velmebex.activities.utils.viewModel.DeviceViewModel
import com.velmebex.activities.utils.viewModel.model.BottomSheetItem
import com.velmebex.activities.utils.viewModel.model.Device
import com.velmebex.activities.utils.viewModel.type.BottomSheetType
import com.velmebex.activities.utils.viewModel.type.DeviceOperation
import com.velmebex.activities.utils.viewModel.type.DeviceRegistrationStatus
import com.velmebex.services.MixPanelEvent
import com.velmebex.services.model.response.DeviceResponse
import com.velmebex.utils.access.CameraPermission
import com.velmebex.utils.data.StringUtils
import com.velmebex.utils.utilities.ItemSelected
import com.velmebex.utils.utilities.getBitMapFromUri
import com.velmebex.utils.utilities.getImageFromUri
import com.velmebex.utils.utilities.getImageUri
import com.velmebex.utils.utilities.invokeAlertDialogListChoices
import com.velmebex.utils.utilities.invokeAlertDialogMessage
import com.velmebex.utils.utilities.pickFromGallery
import com.velmebex.utils.utilities.setCircleImageView
import com.velmebex.utils.utilities.setDeviceImageView
import com.velmebex.utils.utilities.showToastMessage
import com.google.android.material.textfield.TextInputEditText

/**
 * Reads the operation mode from DeviceViewModel in several lifecycle callbacks, so that value
 * should be set before this fragment is created.
 */
class DeviceDetailStepFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so other steps of the flow see the same instance and its state
     * outlives this fragment.
     */
    private val deviceViewModel: DeviceViewModel by activityViewModels()
    private val deviceRegistrationViewModel: DeviceManualRegistrationViewModel by activityViewModels()
    /**
     * Supplies the permission check and the two request codes matched in onActivityResult.
     */
    private var cameraPermission = CameraPermission()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceViewModel.findUserDetail()
        // A custom back action is registered only when editing, and it leads back to the device
        // detail screen; for any other operation null is passed and BaseFragment's handling
        // applies.
        onBackPressAction(when (deviceViewModel.devicesOperation.value) {
            DeviceOperation.EDIT -> object : BackPressAction {
                override fun handleAction() {
                    goDeviceDetailFragment()
                }
            }
            else -> null
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_device_detail_step, container, false)
        // When editing, the action bar also gets a back icon; other operations use the shorter
        // form with the title only.
        return when (deviceViewModel.devicesOperation.value) {
            DeviceOperation.EDIT -> {
                initActionBarView(
                    view,
                    getString(R.string.device_register_action_bar),
                    null,
                    R.drawable.ic_back_action
                )
                view
            }
            else -> {
                initActionBarView(view, getString(R.string.device_register_action_bar))
                view
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        setClickListeners()
        // setListeners runs before setArgumentsData, so the prefilled name passes through the text
        // watcher and sets the done button state.
        when (deviceViewModel.devicesOperation.value) {
            DeviceOperation.EDIT -> {
                setArgumentsData()
            }
            else -> {}
        }
    }

    /**
     * Leaves for the device detail screen, the same target as back press in EDIT mode.
     */
    override fun onNavigationItemSelected() {
        super.onNavigationItemSelected()
        goDeviceDetailFragment()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d("in fragment on request", "Permission callback called-------")
        // On a grant the picture dialog opens at once, so the user does not have to tap again; on
        // a refusal only an alert is shown and nothing is picked.
        if (cameraPermission.isPermissionsResultGranted(requestCode, grantResults)) {
            choosePhotoOption()
        } else {
            invokeAlertDialogMessage(
                context!!,
                "",
                getString(R.string.btn_maybe_later),
                R.string.btn_ok
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both branches act only on RESULT_OK, so a cancelled pick leaves the current image in
        // place. Each branch previews the image, swaps the add icon for the edit icon, starts the
        // upload and shows loading; the status observer hides it again.
        if (resultCode == RESULT_OK) {
            if (requestCode == cameraPermission.REQUEST_CODE_SELECT_PICTURE) {
                if (data?.data != null) {
                    val imageUri = data.data
                    setCircleImageView(
                        getBitMapFromUri(context!!, imageUri!!),
                        requireView().findViewById(R.id.image_circle)
                    )
                    requireView().findViewById<ImageView>(R.id.im_add_photo)
                        .setImageDrawable(AppCompatResources.getDrawable(context!!, R.drawable.ic_edit))
                    deviceRegistrationViewModel.uploadDeviceImage(getImageFromUri(context!!, data.data!!))
                    deviceRegistrationViewModel.showLoading(fragmentManager!!)
                }
            } else if (requestCode == cameraPermission.REQUEST_CODE_TAKE_PICTURE) {
                // A capture intent sent without an output Uri returns only a small thumbnail
                // Bitmap under the "data" extra. That bitmap goes through getImageUri and
                // getImageFromUri to reach the same upload call the gallery branch uses.
                if (data != null && data.extras != null) {
                    val bitmap = data.extras!!["data"] as Bitmap?
                    setCircleImageView(bitmap!!, requireView().findViewById(R.id.image_circle))
                    requireView().findViewById<ImageView>(R.id.im_add_photo)
                        .setImageDrawable(AppCompatResources.getDrawable(context!!, R.drawable.ic_edit))
                    deviceRegistrationViewModel.uploadDeviceImage(getImageFromUri(context!!,getImageUri(context!!,bitmap)))
                    deviceRegistrationViewModel.showLoading(fragmentManager!!)
                }
            }
        }
    }

    private fun setArgumentsData() {
        // Passes the selected device's detail to the registration view model, so the later save in
        // EDIT mode works on that device.
        deviceRegistrationViewModel.setDeviceData(deviceViewModel.deviceSelectedDetail)
        requireView().findViewById<TextInputEditText>(R.id.et_name)
            ?.setText(deviceViewModel.deviceSelectedName)

        requireView().findViewById<ImageView>(R.id.im_add_photo)
            .setImageDrawable(AppCompatResources.getDrawable(context!!, R.drawable.ic_edit))

        // The camera drawable is given twice, so the circle shows the camera icon both while the
        // image loads and when it fails.
        setDeviceImageView(
            context!!,
            deviceViewModel.deviceSelectedUrl,
            requireView().findViewById(R.id.image_circle),
            requireView().resources.getDrawable(R.drawable.ic_camera),
            requireView().resources.getDrawable(R.drawable.ic_camera)
        )
    }


    /**
     * Must run after the view exists, because it looks up views with requireView and observes with
     * viewLifecycleOwner.
     */
    private fun setListeners() {
        requireView().findViewById<TextInputEditText>(R.id.et_name)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Re-checks the name on every change: for example, if StringUtils.isValidName
                // rejects the text, the done button is disabled until an edit makes it pass.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    requireView().findViewById<Button>(R.id.btn_go_done)?.isEnabled =
                        StringUtils.isValidName(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        // hideLoading runs first for every status delivered, including statuses with no branch
        // below, so no loading dialog stays up after a result.
        deviceRegistrationViewModel.deviceRegistrationStatus.observe(
            viewLifecycleOwner,
            object : Observer<DeviceRegistrationStatus> {
                override fun onChanged(status: DeviceRegistrationStatus?) {
                    deviceRegistrationViewModel.hideLoading()
                    when (status) {
                        // When editing, a success does not navigate here: it shows loading and
                        // asks for the device by serial number, and the devicesOperation observer
                        // navigates once the operation becomes DEVICE_DETAIL.
                        DeviceRegistrationStatus.OK -> when (deviceViewModel.devicesOperation.value) {
                            DeviceOperation.EDIT -> {
                                deviceViewModel.showLoading(fragmentManager!!)
                                deviceRegistrationViewModel.init()
                                deviceViewModel.findDeviceBySerialNumber()
                            }
                            else -> {
                                deviceViewModel.getMixPanelNotifier().sendEventToMixPanel(MixPanelEvent.NEW_DEVICE_REGISTERED,deviceViewModel.accountData)
                                // setDeviceDetail reads the name field and the registration
                                // request, so it runs before init is called on that view model.
                                setDeviceDetail()
                                // The success screen receives its message and the id of the action
                                // it should take next, which here leads to the service plan
                                // choice.
                                goToNextFragment(
                                    R.id.action_SuccessFragment,
                                    bundleOf(
                                        "SUCCESS_MESSAGE" to R.string.device_complete_added,
                                        "NEXT_FRAGMENT" to R.id.action_ChooseServicePlanFragment
                                    )
                                )
                                deviceRegistrationViewModel.init()
                            }
                        }

                        DeviceRegistrationStatus.NETWORK_ERROR -> invokeAlertDialogMessage(
                            context!!,
                            getString(
                                R.string.error
                            ),
                            getString(R.string.non_connection),
                            R.string.btn_ok
                        )
                        // A failed upload puts the original camera and add-photo images back, so
                        // the preview does not show a photo that was not saved.
                        DeviceRegistrationStatus.UPLOAD_PHOTO_ERROR -> {
                            requireView().findViewById<ImageView>(R.id.image_circle)
                                .setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        context!!,
                                        R.drawable.ic_camera
                                    )
                                )
                            requireView().findViewById<ImageView>(R.id.im_add_photo).setImageBitmap(
                                BitmapFactory.decodeResource(
                                    resources,
                                    R.mipmap.img_add_photo
                                )
                            )
                            context!!.showToastMessage("Image not supported")
                        }
                        else -> {}
                    }
                }
            }
        )
        // Completes the EDIT path: when the operation becomes DEVICE_DETAIL, the loading shown
        // before findDeviceBySerialNumber is hidden and the screen leaves; any other operation is
        // ignored.
        deviceViewModel.devicesOperation.observe(viewLifecycleOwner, object : Observer<DeviceOperation>{
            override fun onChanged(operation: DeviceOperation?) {
                when(operation){
                    DeviceOperation.DEVICE_DETAIL ->{
                        deviceViewModel.hideLoading()
                        goDeviceDetailFragment()
                    }
                    else ->{

                    }
                }
            }

        })

    }

    private fun setClickListeners() {
        requireView().findViewById<ImageView>(R.id.im_add_photo)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Opens the dialog directly if the permission is already held; otherwise the
                    // result arrives in onRequestPermissionsResult.
                    if (cameraPermission.checkPermissions(context!!)) {
                        choosePhotoOption()
                    } else {
                        cameraPermission.requestPermissions(this@DeviceDetailStepFragment)
                    }
                }

            })
        requireView().findViewById<Button>(R.id.btn_go_done)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Saves the current field text as the name, then saves and shows loading; the
                    // outcome comes back through the deviceRegistrationStatus observer.
                    deviceRegistrationViewModel.setDetailData(requireView().findViewById<TextInputEditText>(R.id.et_name).text.toString())
                    deviceRegistrationViewModel.saveDeviceDetails()
                    deviceRegistrationViewModel.showLoading(fragmentManager!!)
                }

            })
    }

    private fun choosePhotoOption() {
        invokeAlertDialogListChoices(
            context!!,
            "",
            getPictureOptions(),
            object : ItemSelected<String> {
                override fun onItemSelected(index: Int, itemSelected: String) {
                    // Index 0 and index 1 follow the order in getPictureOptions; any other index
                    // does nothing.
                    when (index) {
                        0 -> {
                            takePicture()
                        }
                        1 -> {
                            startActivityForResult(
                                pickFromGallery(),
                                cameraPermission.REQUEST_CODE_SELECT_PICTURE
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * The order here decides which index opens the camera, which is 0, and which opens the
     * gallery, which is 1.
     */
    private fun getPictureOptions(): Array<String> {
        return listOf<String>(
            getString(R.string.device_register_take_picture),
            getString(R.string.device_register_select_picture)
        ).toTypedArray()
    }

    /**
     * No output Uri is passed, so the result holds a thumbnail Bitmap in its extras, which
     * onActivityResult reads.
     */
    private fun takePicture() {
        startActivityForResult(
            Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
            ), cameraPermission.REQUEST_CODE_TAKE_PICTURE
        )
    }

    /**
     * postValue delivers the item later, on the main thread. The non-null assertions require
     * deviceId, serialNumber and deviceName to be set in the request by the time the OK status
     * arrives; if any is null, this throws.
     */
    private fun setDeviceDetail() {
        deviceViewModel.optionSelected.postValue(
            BottomSheetItem(
                BottomSheetType.DEVICE,
                requireView().findViewById<TextInputEditText>(R.id.et_name).text.toString(),
                Device(
                    DeviceResponse(
                        deviceRegistrationViewModel.deviceRegistrationRequest.deviceId!!,
                        deviceRegistrationViewModel.deviceRegistrationRequest.serialNumber!!,
                        deviceRegistrationViewModel.deviceRegistrationRequest.deviceName!!
                    )
                )
            )
        )
    }

    /**
     * Restarts the parent NavHostFragment on the map_navigation graph with deviceDetailFragment as
     * the start, passing an empty bundle; the cast throws if the parent fragment is not a
     * NavHostFragment.
     */
    private fun goDeviceDetailFragment() {
        navigateOtherStartFragment(
            this.parentFragment as NavHostFragment,
            R.navigation.map_navigation,
            R.id.deviceDetailFragment,
            Bundle()
        )
    }

}
