package com.quaritix.dto;

/**
 * 家人联系人
 */
public class FamilyDto {
}
