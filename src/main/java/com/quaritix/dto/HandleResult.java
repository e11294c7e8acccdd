package com.quaritix.dto;

/**
 * 接口返回结果
 */
public class HandleResult {
}
