package com.xiaomi.push.client;

/**
 * Default no-op callbacks; subclasses override only what they need.
 */
public class PushListener {
   public void onRegister(String packageName, CommandMessage result) {}

   public void onCommandResult(String packageName, PushMessage result) {}

   public void onUnregister(String packageName, CommandMessage message) {}
}
