/*
 * Collects component definitions, each pairing keyOf(clazz) with its initializer, and build copies
 * them into a Definitions.
 */
package unnamed

import kotlin.reflect.KClass

class DefinitionsBuilder {
    val definitions: MutableList<ComponentDefinition<*>> = mutableListOf()

    fun build(): Definitions = DefinitionsImpl(*definitions.toTypedArray())

    fun <T : Component> register(
        clazz: KClass<T>,
        initializer: (Scope) -> T
    ) {
        definitions.add(ComponentDefinition(keyOf(clazz), initializer))
    }
}
