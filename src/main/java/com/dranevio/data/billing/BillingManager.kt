// Stand-in for the billing service, which is not rebuilt here: it answers FREE, and only a test's
// own call sets PRO (getSubscriptionPlan().value = SubscriptionPlan.PRO).
package com.dranevio.data.billing

import com.github.greennick.properties.MutableProperty
import com.github.greennick.properties.propertyOf

class BillingManager {
    private val subscriptionPlan = propertyOf(SubscriptionPlan.FREE)

    fun getSubscriptionPlan(): MutableProperty<SubscriptionPlan> = subscriptionPlan
}
