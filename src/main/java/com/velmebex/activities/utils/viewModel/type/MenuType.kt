/*
 * Defines the menu entries, with each constant supplying its own icon and label through the two
 * abstract getters. A new entry must override both or the enum will not compile. The values are
 * Android resource ids from R: a mipmap drawable for the icon and a string resource for the label.
 * A view can therefore turn an entry into an image and a localised text without a lookup table.
 */
package com.velmebex.activities.utils.viewModel.type

import com.velmebex.R

enum class MenuType {
    EDIT_ACCOUNT {
        override fun getImageValue(): Int = R.mipmap.ic_account

        override fun getTextValue(): Int = R.string.menu_edit_account
    },
    MANAGE_SAFE_ZONE {
        override fun getImageValue(): Int = R.mipmap.ic_locations

        override fun getTextValue(): Int = R.string.menu_manage_safe_locations
    },
    FAQ {
        override fun getImageValue(): Int = R.mipmap.ic_faq

        override fun getTextValue(): Int = R.string.menu_faq
    },
    GET_SUPPORT {
        override fun getImageValue(): Int = R.mipmap.ic_support

        override fun getTextValue(): Int = R.string.menu_get_support
    },
    BUY_NEW_DEVICE {
        override fun getImageValue(): Int = R.mipmap.ic_buy

        override fun getTextValue(): Int = R.string.menu_buy_new_gego
    },
    SIGN_OUT {
        override fun getImageValue(): Int = R.mipmap.ic_signout

        override fun getTextValue(): Int = R.string.menu_sign_out
    }, ;

    abstract fun getImageValue(): Int

    abstract fun getTextValue(): Int
}
