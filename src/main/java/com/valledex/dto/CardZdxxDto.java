package com.valledex.dto;

/**
 * 北斗终端状态(ZDXX)
 */
public class CardZdxxDto {
}
