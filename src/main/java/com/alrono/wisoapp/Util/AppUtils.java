/*
 * Static helpers that shorten a user name for display, build an MP4 recording path in the app's
 * internal files directory and create its folder, and map the default locale to a language code.
 */
package com.alrono.wisoapp.Util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class AppUtils {

    public static String formatUserName(String userName, int length) {
        String name = null;
        // Example with length 5: "abc defgh" is cut at its first space to "abc", "abcdefgh" is cut
        // to "abcde", and "abc" is returned unchanged.
        if (userName.length() > length)
        {
            if (userName.contains(" ") && userName.indexOf(" ")< length)
            {
                name = userName.substring(0, (userName.indexOf(" ")));
            }
            else if (userName.length() > length)
            {
                name = userName.substring(0, (length));
            }
            else
            {
                name = userName;
            }
        }
        else
        {
            name = userName;
        }

        return name;
    }

    // Get the path where the recording will be stored
    public static String getAudioFilePath(Context inContext, String utcCode) {
        String audioFilePath = inContext.getFilesDir().getAbsolutePath() + "/recording";
        File dir = new File(audioFilePath);

        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            Log.d("thewiso", "dir.mkdirs():"+result);
        }

        // Every space in the whole path is removed, so utcCode "a b" yields
        // ".../recording/ab.mp4".
        return (audioFilePath + "/" + utcCode + ".mp4"). replace(" ", "");
    }

    public static String getLanguage() {
        String languageString = Locale.getDefault().getLanguage();

        // Only the exact locale string zh_CN becomes "chs"; any other Chinese locale keeps "zh".
        if (languageString.equals("zh") && Locale.getDefault().toString().equals("zh_CN")){
            languageString = "chs";
        }

        return languageString;
    }

}
