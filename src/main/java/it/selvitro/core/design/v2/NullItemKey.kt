/*
 * Function object that returns null for any item it is given.
 */
package it.selvitro.core.design.v2

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
