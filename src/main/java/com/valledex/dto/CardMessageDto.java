package com.valledex.dto;

/**
 * 北斗短报文
 */
public class CardMessageDto {
}
