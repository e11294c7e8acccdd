package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 群组成员（成员随使用它的页面加入）
 */
public class GroupPersonItem implements Serializable {
}
