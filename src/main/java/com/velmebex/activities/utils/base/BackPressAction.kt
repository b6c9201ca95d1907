/*
 * Holds one action that runs when back is pressed.
 */
package com.velmebex.activities.utils.base

interface BackPressAction {
    fun handleAction()
}
