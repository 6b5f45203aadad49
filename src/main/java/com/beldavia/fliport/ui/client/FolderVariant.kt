/*
 * Names three folder kinds, visible only within this file.
 */
package com.beldavia.fliport.ui.client

private enum class FolderVariant { FILES, DOCUMENTS, DELIVERABLES }
