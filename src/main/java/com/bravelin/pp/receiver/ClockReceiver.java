/*
 * Reacts to the voice alarm broadcast by showing a toast, holding a CPU wake lock, closing system
 * dialogs and launching an alert activity. The activity chosen depends on the keyguard state: the
 * full-screen one when input is restricted by the lock screen, otherwise the ordinary one.
 */
package com.bravelin.pp.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bravelin.pp.clock.AlarmAlert;
import com.bravelin.pp.clock.AlarmAlertFullScreen;
import com.bravelin.pp.clock.AlarmAlertWakeLock;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.util.ToastUtil;

public class ClockReceiver extends BroadcastReceiver {

	@Override 
	public void onReceive(Context context, Intent intent) {
		
		 String action = intent.getAction(); //获取我们设置的Intent的action信息的做一下比较      
		 DabaLog.d("clock", "action+"+action);
	     // Any other action is ignored, and comparing from the constant side keeps a null action
	     // from throwing.
	     if("com.bravelin.pp.VOICE_ALARM_ALERT".equals(action)) 
	     {
	    	 ToastUtil.showMessage(context, "闹钟时间到了！！！！");
	    	 
	    	 //获取CPU唤醒锁
	    	 AlarmAlertWakeLock.acquireCpuWakeLock(context);
	    	 
	    	 //关闭已打开的对话框和菜单界面
	    	 Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    	 // System dialogs and menus are closed before the alert starts so they do not sit over
	    	 // it.
	    	 context.sendBroadcast(closeDialogs);
	    	 
	    	 //启动一个全屏界面或者一个普通界面,取决于屏幕是否加锁,加锁就用锁屏界面,否则显示Activity
	    	 Class alertClass = AlarmAlert.class;
	    	 KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
	    	 if(km.inKeyguardRestrictedInputMode())
	    	 {
	    		 //屏幕是加锁，启动全屏界面
	    		 alertClass = AlarmAlertFullScreen.class;
	    	 }
	    	 
	    	 Intent instantCalarmAlert = new Intent(context,alertClass);
	    	 // NEW_TASK is needed because a receiver starts activities from a non-activity
	    	 // context; NO_USER_ACTION marks the launch as not started by the user.
	    	 instantCalarmAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	    	 DabaLog.d("coco", "API9以下："+"Build.VERSION.SDK_INT+"+Build.VERSION.SDK_INT);
	    	 
	    	 context.startActivity(instantCalarmAlert);
	    	  
	     }
		
	}

}
