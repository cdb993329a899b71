/*
 * Product shown in a selectable list with a checked flag and free tag. Equality and hash use only
 * id, so beans with the same id match in collections regardless of name, image, checked state or
 * tag.
 */
package com.bradanex.livepush.bean;

import java.io.Serializable;
import java.util.Objects;

public class ProductBean implements Serializable {

    public long id;

    public long categoryId = -1;

    public String name;

    public String imageUrl;

    /* ------------ 以下是UI通用 ----------- */
    public boolean isChecked;

    /* ------------ 以下是UI自定义 ----------- */
    public Object tag;

    @Override
    public boolean equals(Object obj) {
        if (null == obj) return false;
        if (this == obj) return true;
        return (obj instanceof ProductBean) && id == ((ProductBean) obj).id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
