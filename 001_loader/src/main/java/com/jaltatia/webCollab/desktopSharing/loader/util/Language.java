/*
 * Lists the supported UI languages with their codes and Locales, and turns a code string into a
 * Language, falling back to English for anything unknown.
 */
package com.jaltatia.webCollab.desktopSharing.loader.util;

import java.util.Locale;

public enum Language {
     EN("en_US")
    ,DE("de_DE")
    ,FR("fr_FR")
    ,JP("ja_JP")
    ,RU("ru_RU")
    ,ES("es_ES")
    ,IT("it_IT")
    ,BR("pt_BR")
    ,KO("ko_KR")
    ,CN("zh_CN");

    private String code;
    private Locale locale;


    Language(String langCode) {
        code = langCode;
        int separatorIdx = langCode.indexOf("_");
        // The code is split at the underscore: "pt_BR" has it at index 2 and gives Locale("pt",
        // "BR"), while a code without one becomes a language-only Locale.
        if (separatorIdx > 0) {
            locale = new Locale(langCode.substring(0, separatorIdx), langCode.substring(separatorIdx + 1));
        } else {
            locale = new Locale(langCode);
        }
    }

    public String getCode() {
        return code;
    }

    public Locale getLocale() {
        return locale;
    }


    public static Language parseLanguageStr(String langStr) {
        try {
            for (Language l : values()) {
                // Matching ignores case, so "EN_us" gives EN.
                if (l.code.equalsIgnoreCase(langStr)) {
                    return l;
                }
            }
            if (langStr.equalsIgnoreCase("fr_CA")) {
                return FR;
            } else if (langStr.equalsIgnoreCase("es_MX")) {
                return ES;
            } else if (langStr.equalsIgnoreCase("en_CA")
                    || langStr.equalsIgnoreCase("en_GB")) {
                return EN;
            }
            return EN;
        } catch (Exception e) {
            // A null string gets past the loop, because equalsIgnoreCase(null) is false, then
            // throws at the fr_CA check and ends up here as EN.
            return EN;
        }
    }

}
