/*
 * The plan values that BillingManager holds, starting at FREE.
 */
package com.dranevio.data.billing

enum class SubscriptionPlan {
    FREE, PRO
}
