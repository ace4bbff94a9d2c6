/*
 * Kinds of notification content: message, call, speech recognition.
 */
package com.pelvovik.systemserver.manager.notification;

public enum Category {
    CATEGORY_MESSAGE,
    CATEGORY_CALL,
    CATEGORY_SPEECH_RECOGNITION,  //语音识别
}
