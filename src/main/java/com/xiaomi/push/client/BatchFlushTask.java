/*
 * Runnable that either flushes a batch or, when nothing is pending, drops its scheduled flush.
 */
package com.xiaomi.push.client;

class BatchFlushTask implements Runnable {
   final StatsUploader.Sender.Batch batch;

   BatchFlushTask(StatsUploader.Sender.Batch batch) {
      this.batch = batch;
   }

   public void run() {
      if (this.batch.pending.size() != 0) {
         this.batch.flush();
      } else if (this.batch.flushFuture != null) {
         // Passing false lets a flush that is already running finish.
         this.batch.flushFuture.cancel(false);
         this.batch.flushFuture = null;
      }

   }
}
