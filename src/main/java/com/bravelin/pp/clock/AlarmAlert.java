package com.bravelin.pp.clock;
// TODO skeleton
public class AlarmAlert extends android.app.Activity {
}
