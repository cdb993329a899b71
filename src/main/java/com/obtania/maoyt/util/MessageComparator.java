/*
 * Orders sessions by one key only: whether the unread count is above zero. Sessions in the same
 * group compare as 0, so a stable sort keeps their incoming order.
 */
package com.obtania.maoyt.util;

import com.obtania.maoyt.TSession2;

import java.util.Comparator;

/**
 * 询盘买家会话排序：有未读消息的在前；其余保持原有次序（按时间倒序查询所得）。
 */
public class MessageComparator implements Comparator<TSession2> {

    @Override
    public int compare(TSession2 lhs, TSession2 rhs) {
        boolean l = lhs.getUNREADCOUNT() > 0;
        boolean r = rhs.getUNREADCOUNT() > 0;
        return l == r ? 0 : (l ? -1 : 1);
    }
}
