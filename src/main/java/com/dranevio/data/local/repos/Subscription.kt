/*
 * Holds the subscription product ids: a monthly and a yearly plan, each with trial and non-trial
 * variants, plus a yearly discount value kept as a string.
 */
package com.dranevio.data.local.repos

const val YEARLY_DISCOUNT = "38"

enum class Subscription(val id: String) {
    MONTHLY_TRIAL("dranevio_bg_pro_monthly_trial"),
    MONTHLY_NON_TRIAL("dranevio_bg_premium_monthly_non_trial"),

    YEARLY_TRIAL("dranevio_bg_pro_yearly_trial"),
    YEARLY_NON_TRIAL("dranevio_bg_pro_yearly_non_trial"),
}
