/*
 * Backs a list view with one row per MenuType constant, in declaration order, and shows each
 * constant's text and image resources. getItem returns only the position, so callers map a clicked
 * position back to its constant with getItemValue.
 */
package com.velmebex.activities.utils.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.R
import com.velmebex.activities.utils.viewModel.type.MenuType

/**
 * [MenuAdapter] class
 *
 * @param context
 */
class MenuAdapter(
    private val context: Context
) : BaseAdapter() {
    private val menuList: Array<MenuType> = MenuType.values()

    override fun getCount(): Int {
        return menuList.size
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is not reused, so every call inflates a new row and decodes its image again.
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false)
        val itemTitle = view.findViewById<TextView>(R.id.item_menu)
        itemTitle.text = view.resources.getString(menuList[position].getTextValue())

        val imageView = view.findViewById<ImageView>(R.id.iv_menu)
        imageView.setImageBitmap(
            BitmapFactory.decodeResource(
                view.resources,
                menuList[position].getImageValue()
            )
        )

        return view
    }

    /**
     * Get value from menu item.
     *
     * @param position
     * @return [MenuType]
     */
    fun getItemValue(position: Int): MenuType {
        return menuList[position]
    }
}
