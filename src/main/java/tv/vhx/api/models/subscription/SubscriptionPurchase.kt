package tv.vhx.api.models.subscription

/**
 * A purchase request: a user with a store purchase, a user alone (free account), or a store
 * purchase alone (restore).
 */
class SubscriptionPurchase private constructor(val user: SubscriptionUser?, val billing: SubscriptionBilling?) {

    companion object {
        fun forPurchasing(user: SubscriptionUser, billing: SubscriptionBilling) = SubscriptionPurchase(user, billing)

        fun forFreeAccount(user: SubscriptionUser) = SubscriptionPurchase(user, null)

        fun forRestoring(billing: SubscriptionBilling) = SubscriptionPurchase(null, billing)
    }
}
