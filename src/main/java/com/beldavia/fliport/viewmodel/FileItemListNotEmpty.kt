/*
 * Predicate that is true when the file list has entries.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.FileItem

internal fun fileItemListNotEmpty(list: List<FileItem>) = list.isNotEmpty()
