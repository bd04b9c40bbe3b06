/*
 * Text helpers for display. cut and limit shorten strings, RGBA2Hex turns CSS-like colour text
 * into an Android colour int, and getFont finds a font family in the assets or the system.
 * linkUrl, atUsers and links mark parts of a text with ClickableSpans that open pages through
 * UrlJump. All three span methods end in show, which sets the text and turns on LinkMovementMethod
 * only when at least one span was added, so plain texts keep normal touch handling.
 */
package com.rentalio.umasou.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.pojo.Detail;
import com.rentalio.umasou.app.pojo.Link;
import com.rentalio.umasou.app.pojo.User;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: length limits, colour parsing, fonts and clickable links inside texts.
 */
public class StringHelper {

    private static final String MORE = "···";
    /**
     * Matches http or https followed by a run of URL characters. A space, a double quote or a
     * Chinese character ends the match, so a link written directly before Chinese text stops
     * there.
     */
    private static final Pattern URL = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");

    /** Names over 10 characters keep their first 10 followed by "···". */
    public static String nameLimit(String name) {
        return cut(name, 10);
    }

    /** Titles over 16 characters keep their first 16 followed by "···". */
    public static String titleLimit(String title) {
        return cut(title, 16);
    }

    private static String cut(String s, int max) {
        if (s == null) {
            return "";
        }
        // The ellipsis is added only when something was removed; e.g. a 12-character name gives
        // its first 10 plus "···", 13 characters in all.
        return s.length() > max ? s.substring(0, max) + MORE : s;
    }

    /** The first limit characters of s ("" for null). */
    public static String limit(String s, int limit) {
        if (s == null) {
            return "";
        }
        // Unlike cut, this adds no ellipsis; Math.max turns a negative limit into 0, which gives
        // "".
        return s.length() > limit ? s.substring(0, Math.max(limit, 0)) : s;
    }

    public static boolean isChinese(char c) {
        // Besides ideographs, CJK punctuation and half-width or full-width forms also count, so a
        // full-width comma returns true.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /** s with every from replaced by to; null stays null. */
    public static String replaceIllegal(String s, String from, String to) {
        return s == null ? null : s.replace(from, to);
    }

    /**
     * Colour from "rgba(r,g,b,a)" (a from 0 to 1), "rgb(r,g,b)", "#RRGGBB", "#AARRGGBB" or the
     * same hex without '#'. Unreadable text gives black.
     */
    public static int RGBA2Hex(String rgba) {
        try {
            String s = rgba.trim();
            if (s.startsWith("rgb")) {
                // The text between the brackets is split at commas; e.g. "rgba(255,0,0,0.5)" gives
                // the parts 255, 0, 0 and 0.5.
                String[] parts = s.substring(s.indexOf('(') + 1, s.indexOf(')')).split(",");
                // Alpha from 0 to 1 is scaled to 0 to 255 and rounded, so 0.5 gives 127.5 and then
                // 128; without a fourth part the colour is opaque.
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            // Hex without '#' gets one prepended; parseColor throws on text it cannot read, and
            // the catch turns that into black.
            return Color.parseColor(s.startsWith("#") ? s : "#" + s);
        } catch (Exception e) {
            // Also reached for null input, since trim on null throws.
            return Color.BLACK;
        }
    }

    /** The font named family from assets/fonts (.ttf or .otf), else the system font of that name. */
    public static Typeface getFont(Context context, String family) {
        if (TextUtils.isEmpty(family)) {
            return Typeface.DEFAULT;
        }
        // .ttf is tried before .otf, so a family bundled in both forms loads the .ttf.
        String[] files = {"fonts/" + family + ".ttf", "fonts/" + family + ".otf"};
        for (String file : files) {
            try {
                // createFromAsset throws when the file is absent, which moves on to the next name.
                return Typeface.createFromAsset(context.getAssets(), file);
            } catch (Exception e) {
                // not bundled under this name
            }
        }
        // When neither asset loads, the family name is passed to the system lookup.
        return Typeface.create(family, Typeface.NORMAL);
    }

    /** Sets content on the view with each http(s) address in it opening that page. */
    public static void linkUrl(final Context context, String content, TextView view) {
        if (content == null) {
            return;
        }
        SpannableString text = new SpannableString(content);
        Matcher m = URL.matcher(content);
        boolean found = false;
        while (m.find()) {
            // Each match becomes one span over exactly its characters, opened with a null title.
            text.setSpan(jump(context, m.group(), null), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            found = true;
        }
        show(view, text, found);
    }

    /** Sets content on the view with each "@name" of the given users opening that user's page. */
    public static void atUsers(Context context, User[] users, String content, TextView view) {
        if (content == null) {
            // Null content still goes through show, so the view is cleared to "".
            content = "";
        }
        SpannableString text = new SpannableString(content);
        boolean found = false;
        if (users != null) {
            for (User user : users) {
                if (user == null || TextUtils.isEmpty(user.getName())) {
                    continue;
                }
                String at = "@" + user.getName();
                // Every occurrence of "@name" is linked, not only the first; the search resumes
                // just after each match.
                int start = content.indexOf(at);
                while (start >= 0) {
                    // The span opens the profile uri built from the user's id, with the name as
                    // the page title.
                    text.setSpan(jump(context, UriApi.getUserProfileUri(user.getId()), user.getName()),
                            start, start + at.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    found = true;
                    start = content.indexOf(at, start + at.length());
                }
            }
        }
        show(view, text, found);
    }

    /** Sets title on the view with each link's title in it opening that link's detail. */
    public static void links(Context context, Link[] links, String title, TextView view) {
        if (title == null) {
            title = "";
        }
        SpannableString text = new SpannableString(title);
        boolean found = false;
        if (links != null) {
            for (Link link : links) {
                // Links without a title or a detail are skipped: there would be no text to mark or
                // nothing to open.
                if (link == null || TextUtils.isEmpty(link.getTitle()) || link.getDetail() == null) {
                    continue;
                }
                // Only the first occurrence of each link title is linked, unlike in atUsers.
                int start = title.indexOf(link.getTitle());
                if (start >= 0) {
                    text.setSpan(jump(context, link.getDetail()), start, start + link.getTitle().length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    found = true;
                }
            }
        }
        show(view, text, found);
    }

    private static void show(TextView view, SpannableString text, boolean clickable) {
        // The text is set even when there are no spans, so the view always shows the new content.
        view.setText(text);
        if (clickable) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The two jump overloads differ in their target: this one takes a url and a title, the one
     * below a whole Detail, and each hands it to the matching UrlJump.open.
     */
    private static ClickableSpan jump(final Context context, final String url, final String title) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UrlJump.open(context, url, title);
            }
        };
    }

    private static ClickableSpan jump(final Context context, final Detail detail) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UrlJump.open(context, detail);
            }
        };
    }
}
