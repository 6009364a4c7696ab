package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

/**
 * The highlight colours offered by the selection action bar.
 */
public enum CustomisationColor {
    YELLOW, GREEN, BLUE, PINK
}
