package com.valrabex.resipacking

// Resolves the key of the item at a lazy-list index.
class DetailHariKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The key function receives the item, not the index; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
