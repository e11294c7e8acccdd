package com.quaritix.util;

/**
 * 汉字转拼音
 */
public class CharacterParser {
}
