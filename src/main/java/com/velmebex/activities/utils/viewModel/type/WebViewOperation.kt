/*
 * Steps of a web view flow: show or resolve a modal, go home, or finish.
 */
package com.velmebex.activities.utils.viewModel.type

enum class WebViewOperation {
    INIT,
    SHOW_MODAL,
    RESOLVE_MODAL,
    GO_TO_HOME,
    FINISH,
}
