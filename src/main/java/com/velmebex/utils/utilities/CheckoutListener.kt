/*
 * Callback that the checkout dialog invokes when its checkout button is pressed.
 */
package com.velmebex.utils.utilities

interface CheckoutListener {
    fun onCheckout()
}
