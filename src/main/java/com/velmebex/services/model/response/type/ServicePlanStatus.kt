/*
 * Maps each service plan status to two Android resource ids, a drawable for the text background
 * and a string for the label, read through abstract properties that each constant overrides.
 */
package com.velmebex.services.model.response.type

import com.velmebex.R

enum class ServicePlanStatus {
    ACTIVE {
        override val textBackground: Int get() = R.drawable.dw_background_green
        override val textValue: Int get() = R.string.service_plan_active
    },
    ACTIVATING {
        override val textBackground: Int get() = R.drawable.dw_background_grey
        override val textValue: Int get() = R.string.service_plan_inactive
    },
    TRIAL {
        override val textBackground: Int get() = R.drawable.dw_background_orange
        override val textValue: Int get() = R.string.service_plan_trial
    },
    EXPIRED {
        override val textBackground: Int get() = R.drawable.dw_background_red
        override val textValue: Int get() = R.string.service_plan_inactive
    },
    DISABLED {
        override val textBackground: Int get() = R.drawable.dw_background_grey
        override val textValue: Int get() = R.string.service_plan_inactive
    },
    SUSPENDED {
        override val textBackground: Int get() = R.drawable.dw_background_grey
        override val textValue: Int get() = R.string.service_plan_suspended
    };

    /**
     * Drawable resource id; ACTIVATING, DISABLED and SUSPENDED all use the grey background.
     */
    abstract val textBackground: Int
    /**
     * String resource id; ACTIVATING, EXPIRED and DISABLED all map to service_plan_inactive, so
     * only EXPIRED's red background sets it apart from the other two.
     */
    abstract val textValue: Int
}
