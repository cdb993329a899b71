/*
 * Product category; CATEGORY_ALL (-3) is distinct from the default id -2.
 */
package com.bradanex.livepush.bean;

import java.io.Serializable;

public class ProductCategoryBean implements Serializable {

    public static final long CATEGORY_ALL = -3;

    public String name;

    public long id = -2;

}
