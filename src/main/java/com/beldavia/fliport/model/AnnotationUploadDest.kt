/*
 * Three fixed choices; declaration order gives FILES, INBOX and DASHBOARD ordinals 0–2.
 */
package com.beldavia.fliport.model

enum class AnnotationUploadDest { FILES, INBOX, DASHBOARD }
