package com.ralvavan.dp.reader;

/**
 * The reader as started by {@link ReaderFactoryTask}: the same reader under its own component.
 */
public class ReaderPrivateActivity extends ReaderActivity {
}
