// Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore): merge() makes a
// DocumentReference.set merge its fields into the stored document instead of replacing it.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
