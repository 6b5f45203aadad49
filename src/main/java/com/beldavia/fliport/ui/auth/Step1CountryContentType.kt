package com.beldavia.fliport.ui.auth

// Maps a list index to the content type of the item at that index.
internal class Step1CountryContentType(private val contentTypeOf: (Country) -> Any?, private val items: List<Country>) : (Int) -> Any? {
    /**
     * An index outside the items list throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = contentTypeOf(items[p1])
}
