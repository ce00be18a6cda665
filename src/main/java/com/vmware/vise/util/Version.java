package com.vmware.vise.util;

/**
 * A version made of dotted numbers, such as "6.7.1". Missing trailing parts count as zero, so
 * "7.0" equals "7.0.0".
 */
public final class Version implements Comparable<Version> {

   private final int[] _parts;

   /**
    * @throws NumberFormatException when a part is not a number
    */
   public Version(String version) {
      // Only the whole text is trimmed: "6. 7" or "6..7" throws NumberFormatException.
      String[] parts = version.trim().split("\\.");
      _parts = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         _parts[i] = Integer.parseInt(parts[i]);
      }
   }

   @Override
   public int compareTo(Version other) {
      int length = Math.max(_parts.length, other._parts.length);
      for (int i = 0; i < length; i++) {
         // Missing parts count as zero: "7.0" against "7.0.1" compares 0 with 1 and is less.
         int result = Integer.compare(part(i), other.part(i));
         if (result != 0) {
            return result;
         }
      }
      return 0;
   }

   private int part(int index) {
      return index < _parts.length ? _parts[index] : 0;
   }
}
