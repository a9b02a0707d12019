package com.xiaomi.push.client;

/**
 * Default no-op callbacks; subclasses override only what they need.
 */
public class PushListener {
   public void onRegister(String output, CommandMessage result) {}

   public void onCommandResult(String command, PushMessage result) {}

   public void onUnregister(String result, CommandMessage message) {}
}
