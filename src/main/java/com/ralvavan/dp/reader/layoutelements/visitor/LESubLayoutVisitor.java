/*
 * Visitor hook that receives a sublayout element through its single visit method.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;

public interface LESubLayoutVisitor extends LayoutElementVisitor {
    void visit(LESubLayout subLayout);
}
