package com.valrabex.resipacking

/**
 * Gives every item a null content type, whatever the item is.
 */
object DetailHariDefaultContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
