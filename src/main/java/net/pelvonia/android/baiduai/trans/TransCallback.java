/*
 * Called once when a translation attempt ends, whether or not the message was changed.
 */
package net.pelvonia.android.baiduai.trans;

public abstract class TransCallback {
    /**
     * 翻译结束时回调
     */
    public abstract void onResult();
}
