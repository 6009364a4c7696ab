/*
 * Abstract, empty base type of the JSON style classes, such as JSONSpreadStyle.
 */
package com.ralvavan.dp.reader.model.json.global;

public abstract class Style {
}
