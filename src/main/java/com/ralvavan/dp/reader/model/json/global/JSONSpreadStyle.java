/*
 * Concrete Style for a spread; it declares no members of its own.
 */
package com.ralvavan.dp.reader.model.json.global;

public class JSONSpreadStyle extends Style {
}
