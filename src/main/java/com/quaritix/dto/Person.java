package com.quaritix.dto;

import java.io.Serializable;

/**
 * 已删除的联系人(名称、号码),存于 PerpleNamesDelete
 */
public class Person implements Serializable {
}
