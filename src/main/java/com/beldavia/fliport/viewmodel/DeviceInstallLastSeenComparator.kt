package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.DeviceInstall

internal class DeviceInstallLastSeenComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so the newest lastSeenAt sorts first; non-DeviceInstall items throw.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as DeviceInstall).lastSeenAt.seconds, (a as DeviceInstall).lastSeenAt.seconds)
}
