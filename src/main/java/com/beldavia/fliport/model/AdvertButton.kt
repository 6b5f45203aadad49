/*
 * Pairs a button's label with its action string; both default to empty.
 */
package com.beldavia.fliport.model

data class AdvertButton(
    val label:  String = "",
    val action: String = ""
)
