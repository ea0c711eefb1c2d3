/*
 * Implements the SharedPreferences interface on a plain in-memory map, so values last only as long
 * as the instance. Each read casts the stored value and falls back to the default when the key is
 * missing or holds another type. Writes go through an Editor that stages changes and a clear
 * request, and nothing reaches the map until apply or commit is called. Change listeners are never
 * called.
 */
package com.calvolia.torroria

import android.content.SharedPreferences

internal class InMemorySharedPreferences : SharedPreferences {

    private val values = mutableMapOf<String, Any>()

    /**
     * Returns a copy, so changing the result does not touch the stored values.
     */
    override fun getAll(): MutableMap<String, *> = values.toMutableMap()

    override fun getString(key: String?, defValue: String?): String? = values[key] as? String ?: defValue

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? {
        return (values[key] as? Set<String>)?.toMutableSet() ?: defValues
    }

    /**
     * A value stored with putLong and read through getInt returns defValue, because the cast does
     * not convert between types.
     */
    override fun getInt(key: String?, defValue: Int): Int = values[key] as? Int ?: defValue

    override fun getLong(key: String?, defValue: Long): Long = values[key] as? Long ?: defValue

    override fun getFloat(key: String?, defValue: Float): Float = values[key] as? Float ?: defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = values[key] as? Boolean ?: defValue

    override fun contains(key: String?): Boolean = key != null && values.containsKey(key)

    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // no-op for in-memory storage
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // no-op for in-memory storage
    }

    private inner class Editor : SharedPreferences.Editor {
        /**
         * A null staged value means the key is removed on apply, so putString or putStringSet with
         * null also removes it.
         */
        private val pending = mutableMapOf<String, Any?>()
        private var clearRequested = false

        override fun putString(key: String?, value: String?): SharedPreferences.Editor {
            return applyValue(key, value)
        }

        override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor {
            return applyValue(key, values?.toSet())
        }

        override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
            return applyValue(key, value)
        }

        override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
            return applyValue(key, value)
        }

        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
            return applyValue(key, value)
        }

        override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
            return applyValue(key, value)
        }

        override fun remove(key: String?): SharedPreferences.Editor {
            if (key != null) {
                pending[key] = null
            }
            return this
        }

        /**
         * Drops the changes staged earlier in this editor, so only puts made after clear survive.
         * For example, put a, clear, put b, then apply leaves only b.
         */
        override fun clear(): SharedPreferences.Editor {
            clearRequested = true
            pending.clear()
            return this
        }

        /**
         * The change is applied synchronously, so this always reports true.
         */
        override fun commit(): Boolean {
            apply()
            return true
        }

        /**
         * Staging is reset afterwards, so the same editor can be reused for a new batch.
         */
        override fun apply() {
            if (clearRequested) {
                values.clear()
            }
            pending.forEach { (key, value) ->
                if (value == null) {
                    values.remove(key)
                } else {
                    values[key] = value
                }
            }
            pending.clear()
            clearRequested = false
        }

        /**
         * A null key is ignored and nothing is staged.
         */
        private fun applyValue(key: String?, value: Any?): SharedPreferences.Editor {
            if (key != null) {
                pending[key] = value
            }
            return this
        }
    }
}
