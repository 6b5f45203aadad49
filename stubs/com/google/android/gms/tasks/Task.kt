// Stand-in for com.google.android.gms.tasks.Task (Google Play services). Every stand-in in stubs/
// (Firestore, Auth, Messaging, Google Sign-In) does its work at once in memory, so a Task is
// created already complete, holding a result or an exception. A listener added to it runs at once,
// synchronously on the thread that adds it (the real Task would post it to the main thread later);
// so code that chains work in a listener, or awaits a Task from a coroutine, sees the same order
// of events on any thread, including a Robolectric test's main thread.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val value: T?, private val error: Exception?) {

    val exception: Exception? get() = error

    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = if (error != null) throw RuntimeExecutionException(error) else value as T

    /** Throws the failure itself when it is an instance of [type], else as [RuntimeExecutionException]. */
    @Suppress("UNCHECKED_CAST")
    fun <X : Throwable> getResult(type: Class<X>): T {
        if (error != null) {
            if (type.isInstance(error)) throw type.cast(error)!!
            throw RuntimeExecutionException(error)
        }
        return value as T
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        if (error == null) listener(value as T)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        if (error != null) listener(error)
        return this
    }

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        listener(this)
        return this
    }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/** A complete Task: the result of [block], or the exception it throws. */
internal fun <T> taskOf(block: () -> T): Task<T> =
    try {
        Task(block(), null)
    } catch (e: Exception) {
        Task(null, e)
    }
