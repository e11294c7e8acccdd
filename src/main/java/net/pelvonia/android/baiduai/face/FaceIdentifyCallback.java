/*
 * Declares the success and failure hooks that a face identification caller supplies.
 */
package net.pelvonia.android.baiduai.face;

public abstract class FaceIdentifyCallback {
    public abstract void onSuccess();

    public abstract void onFailure();
}
