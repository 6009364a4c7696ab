/*
 * Visitor hook that receives a sound layout element through visit.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.sound.LESound;

public interface LESoundVisitor extends LayoutElementVisitor {
    void visit(LESound sound);
}
