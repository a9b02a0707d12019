/*
 * Runnable that appends one report item to a batch's pending list and then has that batch schedule
 * a flush.
 */
package com.xiaomi.push.client;

import com.xiaomi.protocol.message.ReportItem;

class BatchAddTask implements Runnable {
   final StatsUploader.Sender.Batch batch;
   final ReportItem item;

   BatchAddTask(StatsUploader.Sender.Batch batch, ReportItem item) {
      this.batch = batch;
      this.item = item;
   }

   public void run() {
      this.batch.pending.add(this.item);
      this.batch.scheduleFlush();
   }
}
