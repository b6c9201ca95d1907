package com.velmebex.activities.utils.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.SafeZoneViewModel
import com.velmebex.activities.utils.viewModel.type.SafeZoneOperation
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Menu sheet that hands the user's choice back through the activity's SafeZoneViewModel rather
 * than a result callback. The title is kept in the arguments, so the fragment manager can recreate
 * the sheet after a rotation or a process restore.
 */
class BottomSheetModal() : BottomSheetDialogFragment() {

  private val title: String get() = requireArguments().getString(ARG_TITLE).orEmpty()
  private val viewModel: SafeZoneViewModel by activityViewModels()

  constructor(title: String) : this() {
    arguments = bundleOf(ARG_TITLE to title)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A recreated sheet is the one that the zone list dismisses.
    viewModel.bottomSheetModal = this
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val view = inflater.inflate(R.layout.content_bottom_sheet_safe_zone_menu, container, false)
    val tv = view.findViewById<TextView>(R.id.tv_safe_menu_title)
    tv.text = title
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Each row's icon and label post the same operation, so tapping either one has the same
    // effect.
    view.findViewById<ImageView>(R.id.iv_go_to_delete_zone).setOnClickListener {
      postOperationOption(SafeZoneOperation.DELETE)
    }

    view.findViewById<TextView>(R.id.tv_go_to_delete_zone).setOnClickListener {
      postOperationOption(SafeZoneOperation.DELETE)
    }

    view.findViewById<ImageView>(R.id.iv_go_to_edit_zone).setOnClickListener {
      postOperationOption(SafeZoneOperation.EDIT_MENU)
    }

    view.findViewById<TextView>(R.id.tv_go_to_edit_zone).setOnClickListener {
      postOperationOption(SafeZoneOperation.EDIT_MENU)
    }
  }

  /**
   * postValue delivers on the main thread. Several posts made before delivery collapse to the last
   * one.
   */
  private fun postOperationOption(operation: SafeZoneOperation) {
    viewModel.safeZoneOperation.postValue(operation)
  }

  companion object {
    const val TAG = "BottomSheetModal"
    private const val ARG_TITLE = "title"
  }
}
