package com.ralvavan.dp.reader.model.json.paneling;

public class PanelingBubble {
}
