// Stand-in for com.google.firebase.firestore.PropertyName (Cloud Firestore): names the document
// field that a class field is stored under. The Firestore stand-in maps classes by their fields,
// so this annotation targets fields; on a constructor `val` Kotlin therefore puts it on the field.
package com.google.firebase.firestore

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)
