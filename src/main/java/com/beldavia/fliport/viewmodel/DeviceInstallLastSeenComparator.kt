package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.DeviceInstall

internal class DeviceInstallLastSeenComparator : Comparator<DeviceInstall> {
    /**
     * Arguments are swapped, so the newest lastSeenAt sorts first.
     */
    override fun compare(a: DeviceInstall, b: DeviceInstall): Int = compareValues(b.lastSeenAt.seconds, a.lastSeenAt.seconds)
}
