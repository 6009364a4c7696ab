package com.ralvavan.dp.reader.model.layoutelements.states;

import java.io.Serializable;

/**
 * The saved state of a layout element, restored when the element is shown again.
 */
public class LayoutElementState implements Serializable
{
    private static final long serialVersionUID = 1L;
}
