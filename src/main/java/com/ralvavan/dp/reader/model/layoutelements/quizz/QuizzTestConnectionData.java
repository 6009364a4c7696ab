package com.ralvavan.dp.reader.model.layoutelements.quizz;

/**
 * The quiz connection used when the app gives none: only the local web server endpoint is set.
 */
public class QuizzTestConnectionData extends QuizzConnectionData
{
	private static final long serialVersionUID = 1L;
}
