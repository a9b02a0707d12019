/*
 * Mutable holder that pairs a counter with the key it was last counted under.
 */
package com.xiaomi.push.client;

class SyncRecord {
   int count = 0;
   String key = "";
}
