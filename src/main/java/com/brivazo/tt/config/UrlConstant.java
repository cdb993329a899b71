/*
 * Holds one shared string constant used as the prefix when forming avatar addresses.
 */
package com.brivazo.tt.config;

public class UrlConstant {

	/** 头像地址的前缀 */
	public final static String AVATAR_URL_PREFIX = "";

}
