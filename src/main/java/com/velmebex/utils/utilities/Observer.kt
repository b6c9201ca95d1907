/*
 * Callback contract with a single no-argument update method.
 */
package com.velmebex.utils.utilities

interface Observer {
    fun update()
}
