package com.beldavia.fliport.data

import com.beldavia.fliport.model.Advert

class AdvertCreatedAtDescendingComparator : Comparator<Advert> {
    /**
     * Arguments are swapped so newer adverts sort first; only whole seconds are compared.
     */
    override fun compare(a: Advert, b: Advert): Int =
        compareValues(b.createdAt.seconds, a.createdAt.seconds) // descending
}
