/*
 * Changes the system-wide locale list so that a chosen language comes first. setLanguage builds a
 * new list from the current configuration with getLocaleList. setLocales then pushes it through
 * reflection on the hidden activity-manager interface and marks it as a user choice. On success it
 * notifies backup that settings changed. The outcome is returned as 1, 0 or -1 rather than thrown.
 */
package com.pelvovik.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class LanguageUtil {
    private static final String TAG = "LanguageUtil";

    /**
     * @param context     上下文
     * @param languageTag 语言标签 (例如：zh-TW)
     * @return 1  设置语言成功 <p>
     * 0  设置语言失败 <p>
     * -1 输入参数为空
     */
    public static int setLanguage(Context context, String languageTag) {
        if (TextUtils.isEmpty(languageTag) || context == null) {
            return -1;
        }
        // The base list comes from this context's resources, and the result replaces the system
        // list.
        LocaleList local = getLocaleList(Locale
                        .forLanguageTag(languageTag),
                context.getResources().getConfiguration().getLocales());
        return setLocales(local) ? 1 : 0;
    }

    /**
     * 用于android 7.0Api 24 以上多语言处理 Api 24以下无法使用
     *
     * @param best      需要放在首位的 Locale
     * @param available 语言 Locale List
     * @return 需要设置的语言 LocaleList（语言列表）
     */
    private static LocaleList getLocaleList(Locale best, LocaleList available) {
        int availableSize = (available == null) ? 0 : available.size();
        int outputSize = 0;

        int matchIndex;
        // 查找同语言的已有 Locale
        for (matchIndex = 0; matchIndex < availableSize; ++matchIndex) {
            // A tag without a region matches a same-language locale, which keeps its region; a
            // tag with a region matches only the same region.
            if (best.getLanguage().equals(available.get(matchIndex).getLanguage())
                    && (best.getCountry().isEmpty() || best.getCountry().equals(available.get(matchIndex).getCountry()))) {
                best = available.get(matchIndex);
                break;
            }
        }
        // When nothing matches, the list grows by one to hold the new locale; a match reuses the
        // slot it frees.
        if (matchIndex == availableSize) {
            outputSize = availableSize + 1;
        } else {
            outputSize = availableSize;
        }
        Locale[] locales = new Locale[outputSize];
        locales[0] = (Locale) best.clone();
        // With no match, every existing locale moves down one place: tag "de" on [en-US, zh-CN]
        // gives [de, en-US, zh-CN].
        if (matchIndex == availableSize) {

            int inIx;
            for (inIx = 0; inIx < availableSize; ++inIx) {
                locales[inIx + 1] = available.get(inIx);
            }
        } else {
            int inIx;
            for (inIx = 0; inIx < matchIndex; ++inIx) {
                locales[inIx + 1] = (Locale) available.get(inIx).clone();
            }

            // Entries after the match keep their index, because the matched slot is skipped and
            // slot 0 holds best: tag "zh" on [en-US, zh-CN, fr-FR] gives [zh-CN, en-US, fr-FR].
            for (inIx = matchIndex + 1; inIx < availableSize; ++inIx) {
                locales[inIx] = (Locale) available.get(inIx).clone();
            }
        }

        return new LocaleList(locales);
    }

    @SuppressWarnings("all")
    private static boolean setLocales(LocaleList locales) {
        // Any reflection failure, such as a missing hidden class or method or a refused call, ends
        // in the catch and returns false.
        try {
            Class<?> iActivityManagerClass = Class.forName("android.app.IActivityManager");
            Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            Method getDefault = activityManagerNativeClass.getDeclaredMethod("getDefault");
            Object activityManager = getDefault.invoke(activityManagerNativeClass);
            Method getConfiguration = iActivityManagerClass.getDeclaredMethod("getConfiguration");
            Configuration c = (Configuration) getConfiguration.invoke(activityManager);
            c.setLocales(locales);
            Class<?> configurationClass = Class.forName("android.content.res.Configuration");
            // userSetLocale marks the locale as chosen by the user rather than derived.
            Field field = configurationClass.getField("userSetLocale");
            field.set(c, true);
            Method updateConfiguration = iActivityManagerClass.getDeclaredMethod("updateConfiguration", Configuration.class);
            boolean b = (boolean) updateConfiguration.invoke(activityManager, c);
            if (b){
                // Tells the backup service that the settings provider's data changed, and only
                // after the update succeeded.
                BackupManager.dataChanged("com.android.providers.settings");
            }
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
