package com.valrabex.resipacking

// Resolves the key of the item at a lazy-list index.
class LayarHarianKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * The key function receives the item, not the index; an index outside items throws.
     */
    override operator fun invoke(index: Int): Any = this.key(this.items[index])
}
