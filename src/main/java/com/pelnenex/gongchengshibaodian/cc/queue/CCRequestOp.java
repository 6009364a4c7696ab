/*
 * Enumerates the three operation constants a request can be tagged with.
 */
package com.pelnenex.gongchengshibaodian.cc.queue;

public enum CCRequestOp {
    FETCH_SUB_CATS, FETCH_ISSUES, FETCH_TITLES
}
