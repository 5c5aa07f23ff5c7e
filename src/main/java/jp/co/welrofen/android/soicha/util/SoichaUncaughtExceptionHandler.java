/*
 * Writes a crash report to a private app file when a thread dies with an uncaught exception, then
 * passes the exception on to the handler that was the default before this one. On a later start,
 * showBugReportDialogIfExist offers to send that report. The constructor captures the earlier
 * default handler, and uncaughtException writes the file. showBugReportDialogIfExist reads and
 * deletes the file, then shows a dialog whose send button opens a share chooser. The two halves
 * share only the file name BUG_REPORT_FILE.
 */
package jp.co.welrofen.android.soicha.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

import jp.co.welrofen.android.soicha.R;

/**
 * 異常終了時にエラーレポートをアプリ専用ファイルへ書き出し、次回起動時に送信を勧める
 */
public class SoichaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String BUG_REPORT_FILE = "bug_report.txt";

	private final Context context;

	/** 元の既定ハンドラ（プロセスの終了はこちらに任せる） */
	private final Thread.UncaughtExceptionHandler defaultHandler;

	public SoichaUncaughtExceptionHandler(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// onCreateのたびに設定されるため、自身を重ねて包まない
		if (handler instanceof SoichaUncaughtExceptionHandler) {
			// Taking the wrapped instance's own default keeps the chain one level deep, so a crash
			// is written once and passed on once however many times a handler is built.
			handler = ((SoichaUncaughtExceptionHandler) handler).defaultHandler;
		}
		this.defaultHandler = handler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// MODE_PRIVATE replaces any earlier report, so only the latest crash is kept.
			PrintWriter writer = new PrintWriter(context.openFileOutput(BUG_REPORT_FILE, Context.MODE_PRIVATE));
			writer.println("Version: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
			writer.println("Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
			writer.println("Thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			// Any failure here, such as getPackageInfo throwing, skips the report but still
			// reaches the default handler below.
			Log.e("Soicha", "bug report not written: " + e);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * エラーレポートがあれば送信するか確認する（レポートは表示時に削除）
	 */
	public static void showBugReportDialogIfExist(final Activity activity) {
		File file = activity.getFileStreamPath(BUG_REPORT_FILE);
		if (!file.exists()) {
			return;
		}
		final String report;
		try {
			report = SoichaUtil.readText(new FileInputStream(file));
		} catch (Exception e) {
			Log.e("Soicha", "bug report not read: " + e);
			return;
		} finally {
			// Deleting in finally drops an unreadable report too, so each report leads to at most
			// one dialog.
			file.delete();
		}
		new AlertDialog.Builder(activity)
		.setTitle(R.string.bugrp_dialog_title)
		.setMessage(R.string.bugrp_dialog_message)
		.setPositiveButton(R.string.bugrp_dialog_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.bugrp_mail_subject));
				intent.putExtra(Intent.EXTRA_TEXT, report);
				activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.bugrp_dialog_send)));
			}
		})
		.setNegativeButton(R.string.bugrp_dialog_cancel, null)
		.show();
	}
}
