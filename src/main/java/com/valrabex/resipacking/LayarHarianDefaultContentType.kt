/*
 * Content-type function returning null for every item it receives.
 */
package com.valrabex.resipacking

object LayarHarianDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
