/*
 * Package-private contract for a counter of long values that can be incremented, added to, and
 * read back as a running total.
 */
package org.apache.hive.com.google.common.hash;

@ElementTypesAreNonnullByDefault
interface LongAddable {
  void increment();

  void add(long x);

  long sum();
}
