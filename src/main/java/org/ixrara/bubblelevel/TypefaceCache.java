/*
 * Loads each font asset once per path and shares it process-wide. The check and the load run under
 * one lock, so each path is created at most once. A failed load returns null and is not cached, so
 * it is retried on the next call.
 */
package org.ixrara.bubblelevel;

import android.content.Context;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TypefaceCache {
  private static final ConcurrentMap<String, Typeface> typefaceCache = new ConcurrentHashMap<String, Typeface>();

  public static Typeface getTypeface (Context context, String assetPath) {
    Typeface tf = null;
    synchronized (typefaceCache) {
      if (!typefaceCache.containsKey(assetPath)) {
        try {
          tf = Typeface.createFromAsset(context.getAssets(), assetPath);
          typefaceCache.put(assetPath, tf);
        } catch (Exception ignore) {
          return null;
        }
      }
      tf = typefaceCache.get(assetPath);
    }
    return tf;
  }
}
