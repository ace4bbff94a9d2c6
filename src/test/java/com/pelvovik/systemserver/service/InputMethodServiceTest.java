/*
 * Binds InputMethodService through Robolectric and drives it through its IInputMethod interface,
 * using a callback that records text and key commits into mEvents.
 */
package com.pelvovik.systemserver.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvovik.inputmethod.IInputMethod;
import com.pelvovik.inputmethod.IInputMethodCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputMethodServiceTest {
    private final List<String> mEvents = new ArrayList<>();
    /**
     * create() runs onCreate before onBind; asInterface on a binder in the same process returns
     * the stub itself, so calls run synchronously on the test thread.
     */
    private final IInputMethod mIme = IInputMethod.Stub.asInterface(
            Robolectric.buildService(InputMethodService.class).create().get().onBind(null));
    private final IInputMethodCallback mCallback = new IInputMethodCallback.Stub() {
        @Override
        public void onTextCommit(String text) {
            mEvents.add("text " + text);
        }

        @Override
        public void onSoftwareKeyCommit(String axisName, int action) {
            mEvents.add("key " + axisName + " " + action);
        }

        @Override
        public void onInputViewVisibleChange(int state, int inputType, boolean supportPreview) {
        }
    };

    @Test
    public void commitNeedsARegisteredCallback() throws Exception {
        // With no callback registered, commitText returns -1; once one is registered, both commits
        // return 0 and are recorded in call order.
        assertEquals(-1, mIme.commitText("x"));
        mIme.registerCallBack(mCallback);
        assertEquals(0, mIme.commitText("x"));
        assertEquals(0, mIme.commitSoftwareKey("KEYCODE_DEL", 1));
        assertEquals(Arrays.asList("text x", "key KEYCODE_DEL 1"), mEvents);
    }
}
