/*
 * A Presentation dialog shown on a given Display that inflates an optional layout and then tells a
 * listener it is ready. The back key is swallowed. The listener must be set before the dialog is
 * shown, because it is only read in onCreate.
 */
package com.pelvovik.utils;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

public class ExternalScreen extends Presentation {

    private String TAG = getClass().getSimpleName();
    private PresentationListener mPresentationListener;
    private Context mContext;
    /**
     * -1 means no layout, and onCreate then leaves the content empty.
     */
    private int mLayoutId = -1;

    public ExternalScreen(Context context, Display display, int layoutId) {
        super(context, display);
        LogUtil.d(TAG, "ExternalScreen: " + display.toString());
        mContext = context;
        mLayoutId = layoutId;
    }

    public void setPresentationListener(PresentationListener listener) {
        mPresentationListener = listener;
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: ");
        if(mLayoutId != -1) {
            setContentView(mLayoutId);
        }
        if(mPresentationListener != null) {
            mPresentationListener.onPresentationReady(ExternalScreen.this);
        }
    }

    public interface PresentationListener {
        void onPresentationReady(ExternalScreen presentation);
    }
}
