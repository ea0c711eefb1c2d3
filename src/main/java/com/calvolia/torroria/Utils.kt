/*
 * Reflection helpers: initializeClass creates an instance through a no-argument constructor,
 * printing any failure and returning null, and isClassAvailable only checks that the class loads.
 */
package com.calvolia.torroria

internal class Utils {
    fun initializeClass(className: String): Any? {
        var instance: Any? = null
        try {
            val clazz = Class.forName(className)
            // create the instance
            val declaredConstructor = clazz.getDeclaredConstructor()
            // Throws if the constructor is missing or inaccessible, which the generic catch below
            // handles.
            instance = declaredConstructor.newInstance()
        } catch (e: ClassNotFoundException) {
            println(e.toString())
        } catch (e: Exception) {
            println("Failed to instantiate class. Error $e")
        }
        return instance
    }

    fun isClassAvailable(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
