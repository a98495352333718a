package com.bravelin.pp.clock;
// TODO skeleton
public class AlarmAlertWakeLock {
 public static void acquireCpuWakeLock(android.content.Context c) {}
}
