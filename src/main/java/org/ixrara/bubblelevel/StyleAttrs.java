package org.ixrara.bubblelevel;

/**
 * Attribute arrays of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class StyleAttrs {
    public static final int[] ButtonEx = R.styleable.ButtonEx;
}
