package com.ralvavan.dp.reader.parser;

/**
 * A SAX handler in the chain of nested parsers: each knows the parser that handed it the
 * element it parses.
 */
public interface ParserChainElement {
    ParserChainElement getParentParser();

    ParserChainElement getRootParser();
}
