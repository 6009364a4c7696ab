/*
 * Visitor hook that receives any media layout element, whatever its type parameter.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;

public interface LayoutElementMediaVisitor extends LayoutElementVisitor {
    void visit(LayoutElementMedia<?> media);
}
