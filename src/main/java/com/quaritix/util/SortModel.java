package com.quaritix.util;

/**
 * 联系人列表的排序项
 */
public class SortModel {
}
