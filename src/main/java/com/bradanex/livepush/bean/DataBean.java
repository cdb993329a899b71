/*
 * Generic mutable holder for three values of independent types.
 */
package com.bradanex.livepush.bean;

import java.io.Serializable;

public class DataBean<F, S, T> implements Serializable {

    public F first;
    public S second;
    public T third;

}
