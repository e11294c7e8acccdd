package com.valledex.dto;

/**
 * 北斗功率状况(GLZK):六个波束的信号
 */
public class CardGlzkDto {
}
