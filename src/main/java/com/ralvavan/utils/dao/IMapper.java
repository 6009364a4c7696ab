package com.ralvavan.utils.dao;

/**
 * Converts an object into another form.
 */
public interface IMapper<S, D> {

    D convert(S source);
}
