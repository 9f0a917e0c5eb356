/*
 * Finds the first index of one character, or of any character in a set, in a CharSequence from a
 * start index, with optional case-insensitive matching. When case matters and the receiver is a
 * String, indexOf hands off to String.indexOf. Otherwise it wraps the character in a one-element
 * array for indexOfAny, which scans forward one position at a time and returns -1 when nothing
 * matches. The six-argument indexOf fills in defaults from a bit mask before calling the
 * four-argument form.
 */
package a.g;

class CharSearch {
   public static final int lastIndex(CharSequence receiver) {
      // An empty sequence gives -1, which the scan in indexOfAny relies on to skip its loop.
      return receiver.length() - 1;
   }

   public static final int indexOfAny(CharSequence receiver, char[] chars, int startIndex, boolean ignoreCase) {
      // Only a single case-sensitive character in a String takes this path, because String.indexOf
      // already treats a negative start as 0 and a start past the end as no match.
      if(!ignoreCase && chars.length == 1 && receiver instanceof String) {
         char single = kotlin.collections.ArraysKt.single(chars);
         return ((String)receiver).indexOf(single, startIndex);
      } else {
         // A negative start is clamped to 0 so charAt is never called with a negative index.
         startIndex = kotlin.ranges.RangesKt.coerceAtLeast(startIndex, 0);
         int lastIndex = lastIndex(receiver);
         // A start beyond the end, or an empty receiver where lastIndex is -1, skips the scan and
         // yields -1.
         if(startIndex <= lastIndex) {
            while(true) {
               char ch = receiver.charAt(startIndex);
               int index = 0;

               boolean found;
               while(true) {
                  if(index >= chars.length) {
                     found = false;
                     break;
                  }

                  // Example: receiver "abc", chars {'C'}, start 0, ignoreCase true; positions 0
                  // and 1 fail, position 2 matches and 2 is returned.
                  if(kotlin.text.CharsKt.equals(chars[index], ch, ignoreCase)) {
                     found = true;
                     break;
                  }

                  ++index;
               }

               if(found) {
                  return startIndex;
               }

               // Reaching the last position without a match sets the result to -1 instead of
               // stepping past the end.
               if(startIndex == lastIndex) {
                  startIndex = -1;
                  break;
               }

               ++startIndex;
            }
         } else {
            startIndex = -1;
         }

         return startIndex;
      }
   }

   // Default-argument variant: bit 2 selects the default start index, bit 4 the default ignoreCase.
   public static int indexOf(CharSequence receiver, char c, int startIndex, boolean ignoreCase, int mask, Object marker) {
      // Example: mask 6 sets both bits, so the call becomes indexOf(receiver, c, 0, false)
      // whatever start and ignoreCase were passed.
      return indexOf(receiver, c, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) != 0 ? false : ignoreCase);
   }

   public static final int indexOf(CharSequence receiver, char c, int startIndex, boolean ignoreCase) {
      int result;
      if(!ignoreCase && receiver instanceof String) {
         result = ((String)receiver).indexOf(c, startIndex);
      } else {
         result = indexOfAny(receiver, new char[]{c}, startIndex, ignoreCase);
      }

      return result;
   }
}
