/*
 * Wrapper that registers and unregisters geofences through a GeoFenceClient built in the
 * constructor, always under the same fixed package string.
 */
package com.xiaomi.push.client;

import android.content.Context;

import com.xiaomi.geofence.client.GeoFenceClient;
import com.xiaomi.protocol.message.GeoFence;
import com.xiaomi.protocol.message.Location;

public class PushMessageSender {
   private final double threshold;
   private final int lastStatus;
   private Context context;
   private GeoFenceClient client;

   public PushMessageSender(Context context) {
      this.lastStatus = -1;
      this.threshold = 0.0D;
      this.context = context;
      this.createClient();
   }

   private void createClient() {
      this.client = new GeoFenceClient(this.context);
   }

   public void sendCommand(String fenceId) {
      this.client.unregisterFence(this.context, "com.xiaomi.xmsf", fenceId);
   }

   /**
    * Returns false only for a null fence; a fence with no location or a radius of zero or less
    * still returns true but registers nothing.
    */
   public boolean reportEvent(GeoFence fence) {
      if(fence == null) {
         return false;
      } else {
         if(fence.getLocation() != null && fence.getRadius() > 0.0D) {
            Location location = fence.getLocation();
            // The radius is narrowed to float, and the coordinate type is sent as its enum name.
            this.client.registerFence(this.context, location.getLatitude(), location.getLongitude(), (float)fence.getRadius(), -1L, "com.xiaomi.xmsf", fence.getId(), fence.getCoordinateType().name());
         }

         return true;
      }
   }
}
