/*
 * Holds two byte arrays as one value; the constructor stores the given arrays without copying.
 */
package app.security.keys;

public final class BytePair {
   public final byte[] first;
   public final byte[] second;

   public BytePair(byte[] first, byte[] second) {
      this.first = first;
      this.second = second;
   }
}
