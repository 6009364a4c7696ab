package com.ralvavan.dp.reader.layoutelements.visitor;

/**
 * Visits layout elements; each element type calls the visitor interfaces it knows.
 */
public interface LayoutElementVisitor {
}
