package com.beldavia.fliport.ui.client

// Default key for the files list items: no explicit key.
val FilesTabItemKey: (Any?) -> Any? = { null }
