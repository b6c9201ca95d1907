/*
 * Generic callback reporting a selected item's position and its value of type T.
 */
package com.velmebex.utils.utilities

interface ItemSelected<T> {
    fun onItemSelected(position: Int, text: T)
}
