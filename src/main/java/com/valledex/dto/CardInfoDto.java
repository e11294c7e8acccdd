package com.valledex.dto;

/**
 * 北斗卡信息
 */
public class CardInfoDto {
}
