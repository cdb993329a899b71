/*
 * Stand-in for the Amazon IVS broadcast SDK's TypedLambda (the SDK is served by no registry): a
 * callback with one value.
 */
package com.amazonaws.ivs.broadcast;

public interface TypedLambda<T> {
    void op(T value);
}
