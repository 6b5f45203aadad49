// Part of the Cloud Firestore stand-in (com.google.firebase.firestore): turns the app's values into
// the stored form and back. Stored form: String, Boolean, Long (all whole numbers), Double, Timestamp
// (also for java.util.Date), enum names as String, List, Map<String, Any?>. Any other object is
// stored as a map of its instance fields, each under its @PropertyName or its own name; toObject
// builds the class through its no-argument constructor and sets the fields found in the document,
// converting numbers, enums, Timestamps, lists, maps and nested classes to the fields' types.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal object CustomClassMapper {

    private val fieldCache = ConcurrentHashMap<Class<*>, List<Pair<String, Field>>>()

    fun toStore(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean, is Timestamp, is DocumentReference -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is Char -> value.toString()
        is Enum<*> -> value.name
        is Date -> Timestamp(value)
        is Map<*, *> -> toStoreMap(value)
        is Collection<*> -> value.map { toStore(it) }
        is Array<*> -> value.map { toStore(it) }
        else -> fieldsOf(value.javaClass).associateTo(LinkedHashMap()) { (key, f) -> key to toStore(f.get(value)) }
    }

    /** A map or an object, as a stored document. */
    @Suppress("UNCHECKED_CAST")
    fun toStoreMap(data: Any): Map<String, Any?> =
        if (data is Map<*, *>) data.entries.associateTo(LinkedHashMap()) { (k, v) -> k.toString() to toStore(v) }
        else toStore(data) as Map<String, Any?>

    fun <T> toObject(data: Map<String, Any?>, cls: Class<T>): T {
        val ctor = try {
            cls.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("${cls.name} does not define a no-argument constructor", e)
        }
        ctor.isAccessible = true
        val obj = ctor.newInstance()
        for ((key, f) in fieldsOf(cls)) {
            if (!data.containsKey(key)) continue
            val stored = data[key]
            val v = fromStore(stored, f.genericType)
            // A value that does not convert to the field's type leaves the field at its default.
            if (v == null && (stored != null || f.type.isPrimitive)) continue
            f.set(obj, v)
        }
        return obj
    }

    private fun fromStore(value: Any?, type: Type): Any? {
        if (value == null) return null
        val raw = rawClass(type)
        return when {
            raw == String::class.java -> value as? String
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as? Number)?.toInt()
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as? Number)?.toLong()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as? Number)?.toDouble()
            raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> (value as? Number)?.toFloat()
            raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as? Boolean
            raw == Timestamp::class.java -> value as? Timestamp ?: (value as? Date)?.let { Timestamp(it) }
            raw == Date::class.java -> (value as? Timestamp)?.toDate() ?: value as? Date
            raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == value }
            Collection::class.java.isAssignableFrom(raw) -> (value as? List<*>)?.map { fromStore(it, typeArg(type, 0)) }
            Map::class.java.isAssignableFrom(raw) ->
                (value as? Map<*, *>)?.entries?.associateTo(LinkedHashMap()) { (k, v) -> k.toString() to fromStore(v, typeArg(type, 1)) }
            raw == Any::class.java -> value
            raw.isInstance(value) -> value
            value is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                toObject(value as Map<String, Any?>, raw)
            }
            else -> null
        }
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is WildcardType -> rawClass(type.upperBounds[0])
        is TypeVariable<*> -> Any::class.java
        else -> Any::class.java
    }

    private fun typeArg(type: Type, index: Int): Type {
        val arg = (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: return Any::class.java
        return if (arg is WildcardType) arg.upperBounds[0] else arg
    }

    private fun fieldsOf(cls: Class<*>): List<Pair<String, Field>> = fieldCache.getOrPut(cls) {
        val out = ArrayList<Pair<String, Field>>()
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic || '$' in f.name) continue
                f.isAccessible = true
                out += (f.getAnnotation(PropertyName::class.java)?.value ?: f.name) to f
            }
            c = c.superclass
        }
        out
    }
}
