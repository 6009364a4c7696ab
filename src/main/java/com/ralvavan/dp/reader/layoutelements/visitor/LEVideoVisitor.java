/*
 * Visitor hook that receives a video layout element through visit.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.video.LEVideo;

public interface LEVideoVisitor extends LayoutElementVisitor {
    void visit(LEVideo video);
}
