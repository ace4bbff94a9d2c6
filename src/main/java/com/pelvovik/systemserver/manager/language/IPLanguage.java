/*
 * Plain holder for one supported language: its short name, display text and locale tag.
 */
package com.pelvovik.systemserver.manager.language;

public class IPLanguage {
    public IPLanguage(String name, String desc, String tag) {
        this.name = name;
        this.desc = desc;
        this.tag = tag;
    }

    String name;
    String desc;
    String tag;
}
