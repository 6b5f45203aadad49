/*
 * Counts access requests whose id is not in the seen set.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AccessRequest

fun unseenAccessRequestCount(
    requests: List<AccessRequest>,
    seen: Set<String>
) = requests.count { it.id !in seen }
