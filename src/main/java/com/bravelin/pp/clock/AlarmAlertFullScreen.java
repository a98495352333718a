package com.bravelin.pp.clock;
// TODO skeleton
public class AlarmAlertFullScreen extends android.app.Activity {
}
