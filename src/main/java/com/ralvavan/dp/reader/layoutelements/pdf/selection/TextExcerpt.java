package com.ralvavan.dp.reader.layoutelements.pdf.selection;

/**
 * A selected run of the page text, between a start and an end character index (the end may come
 * before the start when the selection goes backward).
 */
public interface TextExcerpt {

    TextExcerpt copy();

    TextExcerpt copy(TextExcerpt excerpt);

    int getAbsoluteEndIndex();

    int getAbsoluteStartIndex();

    int getEndIndex();

    String getExcerpt();

    int getLength();

    int getStartIndex();

    boolean isForward();

    boolean isValid();

    void setEndIndex(int index);

    void setExcerpt(String text);

    void setStartIndex(int index);
}
