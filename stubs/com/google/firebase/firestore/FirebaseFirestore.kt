// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore and its
// references): one in-memory document store per Firebase project in the process; getInstance()
// gives the store of the project that the FirebaseApp stand-in serves now.
// Collections are keyed by path ("users", "threads/{id}/messages"), documents by id, and each
// document is a map in the stored form of CustomClassMapper. All reads and writes take one lock,
// so the store is safe to use from any thread. Every call completes at once and returns a complete
// Task (see the Task stand-in). Snapshot listeners are called at once with the current state, then
// again, on the writing thread, after each later write that changes what they see, until removed.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taskOf
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.UUID

class FirebaseFirestore private constructor() {

    internal val lock = Any()
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = HashMap<String, MutableList<() -> Unit>>()

    /**
     * The path is only trimmed of slashes and never checked, unlike Firestore, which throws
     * IllegalArgumentException when a collection path has an even number of segments.
     */
    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath.trim('/'))

    internal fun read(collectionPath: String, id: String): Map<String, Any?>? =
        synchronized(lock) { collections[collectionPath]?.get(id) }

    internal fun readAll(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(lock) { collections[collectionPath]?.map { it.key to it.value } ?: emptyList() }

    /** Replaces the document with what [change] makes of it (null deletes it), then tells listeners. */
    internal fun write(collectionPath: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(lock) {
            val docs = collections.getOrPut(collectionPath) { LinkedHashMap() }
            val next = change(docs[id])
            if (next == null) docs.remove(id) else docs[id] = next
            listeners[collectionPath]?.toList()?.forEach { it() }
        }
    }

    internal fun listen(collectionPath: String, onChange: () -> Unit): ListenerRegistration {
        synchronized(lock) {
            listeners.getOrPut(collectionPath) { ArrayList() }.add(onChange)
            onChange()
        }
        return ListenerRegistration { synchronized(lock) { listeners[collectionPath]?.remove(onChange) } }
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(FirebaseApp.projectId) { FirebaseFirestore() } }
    }
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = CustomClassMapper.toStore(value)
        return where { valuesEqual(fieldOf(it, field), wanted) }
    }

    fun whereArrayContains(field: String, value: Any?): Query {
        val wanted = CustomClassMapper.toStore(value)
        return where { doc -> (fieldOf(doc, field) as? List<*>)?.any { valuesEqual(it, wanted) } == true }
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction), limit)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = taskOf { run() }

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        var last: List<Pair<String, Map<String, Any?>>>? = null
        return firestore.listen(collectionPath) {
            val snap = run()
            val seen = snap.documents.map { it.id to it.data!! }
            if (seen != last) {
                last = seen
                listener(snap, null)
            }
        }
    }

    private fun where(filter: (Map<String, Any?>) -> Boolean): Query =
        Query(firestore, collectionPath, filters + filter, orders, limit)

    private fun run(): QuerySnapshot {
        var docs = firestore.readAll(collectionPath).filter { (_, data) -> filters.all { it(data) } }
        // A document that lacks an ordered field stays in the result here and sorts as null, first
        // when ascending, unlike Firestore, which leaves such documents out of an orderBy query.
        if (orders.isNotEmpty()) {
            docs = docs.sortedWith { a, b ->
                orders.asSequence().map { (field, dir) ->
                    val c = compareValues(fieldOf(a.second, field), fieldOf(b.second, field))
                    if (dir == Direction.DESCENDING) -c else c
                }.firstOrNull { it != 0 } ?: 0
            }
        }
        if (limit != null) docs = docs.take(limit.toInt())
        return QuerySnapshot(docs.map { (id, data) ->
            DocumentSnapshot(id, DocumentReference(firestore, collectionPath, id), data)
        })
    }

    /**
     * Values of different types are compared by their strings here, unlike Firestore, which orders
     * them by type: null first, then booleans, then numbers, then timestamps, then strings.
     */
    private fun compareValues(a: Any?, b: Any?): Int = when {
        a == null || b == null -> if (a == null && b == null) 0 else if (a == null) -1 else 1
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        else -> a.toString().compareTo(b.toString())
    }
}

internal fun valuesEqual(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** The value at a field path ("a" or "a.b") of a stored document. */
internal fun fieldOf(data: Map<String, Any?>?, path: String): Any? {
    var cur: Any? = data
    for (part in path.split('.')) cur = (cur as? Map<*, *>)?.get(part) ?: return null
    return cur
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    /** A reference to a new document with a generated id. */
    fun document(): DocumentReference = document(newId())

    /**
     * The argument is taken whole as the id, so a slash in it does not reach into a subcollection
     * as it does in Firestore.
     */
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, collectionPath, documentPath)

    fun add(data: Any): Task<DocumentReference> = taskOf {
        val ref = document()
        val stored = CustomClassMapper.toStoreMap(data)
        firestore.write(collectionPath, ref.id) { stored }
        ref
    }

    private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(20)
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    val id: String,
) {
    val path: String get() = "$collectionPath/$id"

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun set(data: Any): Task<Void?> = taskOf {
        val stored = CustomClassMapper.toStoreMap(data)
        firestore.write(collectionPath, id) { stored }
        null
    }

    fun set(data: Any, options: SetOptions): Task<Void?> = taskOf {
        val stored = CustomClassMapper.toStoreMap(data)
        firestore.write(collectionPath, id) { old -> if (options.merge && old != null) merged(old, stored) else stored }
        null
    }

    /** Sets the given fields (dotted keys reach into maps) of an existing document. */
    fun update(data: Map<String, Any?>): Task<Void?> = taskOf {
        firestore.write(collectionPath, id) { old ->
            old ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
            val next = deepCopy(old)
            for ((key, value) in data) {
                val parts = key.split('.')
                var target = next
                for (p in parts.dropLast(1)) {
                    @Suppress("UNCHECKED_CAST")
                    target = (target[p] as? MutableMap<String, Any?>) ?: LinkedHashMap<String, Any?>().also { target[p] = it }
                }
                target[parts.last()] = CustomClassMapper.toStore(value)
            }
            next
        }
        null
    }

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    fun delete(): Task<Void?> = taskOf {
        firestore.write(collectionPath, id) { null }
        null
    }

    fun get(): Task<DocumentSnapshot> = taskOf { snapshot() }

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        var first = true
        var last: Map<String, Any?>? = null
        return firestore.listen(collectionPath) {
            val snap = snapshot()
            if (first || snap.data != last) {
                first = false
                last = snap.data
                listener(snap, null)
            }
        }
    }

    private fun snapshot() = DocumentSnapshot(id, this, firestore.read(collectionPath, id))

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path
    override fun hashCode(): Int = path.hashCode()

    private fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap(old)
        for ((k, v) in new) {
            val o = out[k]
            @Suppress("UNCHECKED_CAST")
            out[k] = if (v is Map<*, *> && o is Map<*, *>) merged(o as Map<String, Any?>, v as Map<String, Any?>) else v
        }
        return out
    }

    private fun deepCopy(map: Map<String, Any?>): MutableMap<String, Any?> =
        map.entries.associateTo(LinkedHashMap()) { (k, v) ->
            @Suppress("UNCHECKED_CAST")
            k to (if (v is Map<*, *>) deepCopy(v as Map<String, Any?>) else v)
        }
}
