package com.vmware.vise.util;

/**
 * String helpers.
 */
public final class StringUtil {

   private StringUtil() {
   }

   /**
    * Splits the text at its last separator: "a:b:c" gives ("a:b", "c").
    *
    * @return the text before and after the last separator; null when there is none
    */
   public static Pair<String, String> removeLastWord(String text, char separator) {
      // The text must not be null.
      int index = text.lastIndexOf(separator);
      if (index < 0) {
         return null;
      }
      // Either part may be empty: "a:" gives ("a", "") and ":" gives ("", "").
      return new Pair<>(text.substring(0, index), text.substring(index + 1), false);
   }
}
