package com.valledex.dto;

/**
 * 北斗反馈信息(FKXX)
 */
public class CardFkxxDto {
}
