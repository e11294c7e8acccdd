package com.valledex.dto;

/**
 * 北斗位置报告
 */
public class CardLocationDto {
}
