package com.valrabex.resipacking

// Resolves the content type of the item at a lazy-list index.
class DetailHariContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The content-type function receives the item; an index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
