/*
 * Callback contract with a single no-argument onClick, independent of any view.
 */
package com.velmebex.utils.utilities

interface OnClickListenerInterface {
    fun onClick()
}
