package com.ellefen.xquery.extractor.normalize;

/**
 * The normalizer on whose behalf a {@link CheckContextItem} checks whether a variable
 * can be turned back into the context item (denormalized).
 */
interface Denormalize {
}
