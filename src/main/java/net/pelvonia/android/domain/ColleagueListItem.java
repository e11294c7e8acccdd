package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 通讯录及选人列表中的同事或群组项（成员随使用它的页面加入）
 */
public class ColleagueListItem implements Serializable {
}
