/*
 * Maps any string argument to null and ignores its value.
 */
package it.selvitro.ncc.ui

private object ServicesTodayScreenNullLambda : (String) -> Nothing? {
    override fun invoke(p1: String): Nothing? = null
}
