/*
 * States of safe-zone handling, from add and edit menus to deletion, list loading and error.
 */
package com.velmebex.activities.utils.viewModel.type

enum class SafeZoneOperation {
    INIT,
    ADD_MENU,
    EDIT_MENU,
    EDIT,
    DELETE,
    DELETE_SUCCESSFULLY,
    FIND_LIST_SUCCESSFULLY,
    MENU_OPTIONS,
    ERROR,
}
