/*
 * Names four quote states: awaiting, accepted, declined and paid.
 */
package com.beldavia.fliport.model

enum class QuoteStatus {
    AWAITING,
    ACCEPTED,
    DECLINED,
    PAID
}
