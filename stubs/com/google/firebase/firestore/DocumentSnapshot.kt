// Stand-in for com.google.firebase.firestore.DocumentSnapshot and QuerySnapshot (Cloud Firestore):
// a read of one document (possibly missing) and the documents a query matched, in order.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val id: String,
    val reference: DocumentReference,
    /** The stored fields, or null when the document does not exist. */
    val data: Map<String, Any?>?,
) {
    fun exists(): Boolean = data != null

    /** The value at a field path ("a" or "a.b"), or null. */
    fun get(field: String): Any? = fieldOf(data, field)

    fun getString(field: String): String? = get(field) as? String

    fun <T> toObject(valueType: Class<T>): T? = data?.let { CustomClassMapper.toObject(it, valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }
}
