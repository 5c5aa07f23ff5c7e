/*
 * Keeps a count of overlapping busy periods and shows or hides the animated progress image of the
 * activity passed to init. enterProgressing increments a shared atomic counter and, only when the
 * count goes from 0 to 1, posts a task that makes the view visible and starts its animation.
 * leaveProgressing decrements the counter and, only when it reaches 0, posts a hide 100 ms later
 * that checks the count again. init must be called first, because until mHandler is set both
 * methods do nothing and the counter is not touched. Each enter must be paired with one leave.
 */
package jp.co.welrofen.android.soicha.util;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.welrofen.android.soicha.R;

/**
 * プログレスインジケータクラス
 */
public class ProgressIndicator {

   /* プログレスカウンタ */
   private static AtomicInteger progressCounter = new AtomicInteger(0);

   /** 呼び出し元Activity */
   private static Activity activity;
   /**
    * Created in init with the looper of the calling thread, so all view changes run on that thread
    * even when enter and leave are called from elsewhere.
    */
   private static Handler mHandler = null;

   private ProgressIndicator() {
   }

   /**
    * 初期化<br>
    */
   public static void init(Activity ac) {
       activity = ac;
       mHandler = new Handler();
   }

   /**
    * 処理中アニメーションの表示
    */
   public static void enterProgressing() {
       if (mHandler != null) {
           // getAndIncrement returns the old value, so with overlapping callers only the first
           // posts a show; two enters return 0 and then 1, which gives a single post.
           int n = progressCounter.getAndIncrement();
           if (n == 0) {
               mHandler.post(new Runnable(){
                   public void run(){
                       ImageView v = (ImageView)activity.findViewById(R.id.Progress);
                       if (v != null) {
                           v.setVisibility(View.VISIBLE);
                           // The view's drawable must implement Animatable, or this cast throws
                           // ClassCastException.
                           Animatable an = (Animatable)v.getDrawable();
                           an.start();
                       }
                   }
               });
           }
       }
   }

   /**
    * 処理中アニメーションの非表示
    */
   public static void leaveProgressing() {
       if (mHandler != null) {
           // decrementAndGet returns the new value, so only the call that brings the count to 0
           // schedules the hide.
           int n = progressCounter.decrementAndGet();
           if (n == 0) {
               mHandler.postDelayed(new Runnable() {
                   public void run() {
                       // If an enter arrived during the 100 ms delay, the count is no longer 0 and
                       // the spinner stays on across back-to-back tasks instead of blinking off
                       // and on.
                       if (progressCounter.get() != 0) {
                           return;
                       }
                       ImageView v = (ImageView)activity.findViewById(R.id.Progress);
                       if (v != null) {
                           Animatable an = (Animatable)v.getDrawable();
                           an.stop();
                           v.setVisibility(View.INVISIBLE);
                       }
                   }
               }, 100);
           }
       }
   }

   /**
    * メッセージ表示 (現在は何もしない)
    */
   public static void updateStatus(final String message) {
       if (mHandler != null) {
       }
   }
}
