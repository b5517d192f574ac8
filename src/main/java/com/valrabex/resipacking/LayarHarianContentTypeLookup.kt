package com.valrabex.resipacking

// Resolves the content type of the item at a lazy-list index.
class LayarHarianContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The content-type function receives the item; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
