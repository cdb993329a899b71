package com.obtania.maoyt.model;

/**
 * 商机评级筛选项
 */
public class BusinessRating {
}
