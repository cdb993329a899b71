/*
 * Turns on the trash mode of the enquiry detail screen by answering true here.
 */
package com.obtania.maoyt.detailcontent;

/**
 * 回收站中的询盘/采购意向详情：只读，按服务器给出的按钮恢复或重新确认（消耗积分），成功后返回0
 */
public class EnquiryTrashDetailActivity extends EnquiryDetailActivity {

	@Override
	protected boolean isTrash() {
		return true;
	}
}
