package com.quaritix.dto;

/**
 * 队友
 */
public class PartnerDto {
}
