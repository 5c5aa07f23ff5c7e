/*
 * Shows a web page in an embedded WebView with an address bar, back and forward controls, a menu
 * and a progress icon. onCreate reads the starting address from the launching Intent, wires the
 * controls, sets the initial history state and then calls setWebView, which configures the WebView
 * and starts the load. The WebViewClient keeps dispUrl and the address text in step with each page
 * that starts loading. It shows the progress icon while a page loads and, when the page finishes,
 * re-reads the WebView history to enable or dim the back and forward controls. The menu dialog
 * reads dispUrl for its browser and share entries, and onDestroy detaches the clients, destroys
 * the WebView and clears drawables under the root captured by the setContentView overrides.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

/**
 * WebViewを表示します
 *
 */
public class SoichaWebviewActivity extends Activity {
	/**
	 * Extras key under which the launching Intent passes the address to open; onCreate reads it
	 * with getString.
	 */
	public static final String URL = "url_key";
    private ViewGroup m_contentView = null;
	/**
	 * Address of the current page: replaced from the extras in onCreate and again on each
	 * onPageStarted with a non-null url, and read by the menu's browser and share entries.
	 */
	private String dispUrl = "http://www.google.co.jp/";

	//WebView戻る進むのAlhpa活性時/非活性時の値
	private final int ENABLE_ALPHA_VALUE  = 255;
	/**
	 * ImageView alpha on the 0–255 scale: 255 draws the back/forward icon fully opaque when
	 * usable, and 100 draws it at about 39% (100/255) when not.
	 */
	private final int DISABLE_ALPHA_VALUE = 100;

	/**
	 * Created during construction on the UI thread, so runnables posted from the WebView callbacks
	 * run there and may touch views; onDestroy sets it to null.
	 */
	private Handler mHandler = new Handler();
 	// ダイアログを識別するための定数
	private final int MENU_DIALOG = 1;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		this.dispUrl = extras.getString(URL);

		// requestWindowFeature must come before the content view is set, so these two calls cannot
		// swap.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the overridden setContentView(int), which inflates the layout and records
		// its root in m_contentView for onDestroy.
		setContentView(R.layout.soicha_webview);
		//URL表示
		TextView urlText = (TextView)findViewById(R.id.webvi_url);
		urlText.setText(dispUrl);

		//メニューボタン押下時のアクション
		ImageView menuImage = (ImageView) findViewById(R.id.webvi_menu);
		// showDialog builds MENU_DIALOG once through onCreateDialog and reuses that dialog on
		// later taps.
		menuImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(MENU_DIALOG);
			}
		});

		//戻るボタン押下時のアクション
		LinearLayout previousArea = (LinearLayout) findViewById(R.id.webvi_previous_area);
		previousArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WebView web = (WebView) findViewById(R.id.webvi_webview);
				// The area is disabled and the icon dimmed before goBack, so further taps do
				// nothing until onPageFinished calls setHistoryProcess and restores the state from
				// the new history.
				if( web.canGoBack() ){
					LinearLayout area = (LinearLayout) findViewById(R.id.webvi_previous_area);
					area.setClickable(false);
					ImageView prenviousImage = (ImageView) findViewById(R.id.webvi_previous);
					prenviousImage.setAlpha(DISABLE_ALPHA_VALUE);
					WebView webView = (WebView)findViewById(R.id.webvi_webview);
					webView.goBack();
				}
			}
		});

		//進むボタン押下時のアクション
		LinearLayout nextArea = (LinearLayout) findViewById(R.id.webvi_next_area);
		nextArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WebView web = (WebView) findViewById(R.id.webvi_webview);
				// Mirrors the back control: disables and dims before goForward, and onPageFinished
				// re-enables it if more forward history remains.
				if( web.canGoForward() ){
					LinearLayout area = (LinearLayout) findViewById(R.id.webvi_next_area);
					area.setClickable(false);
					ImageView nextImage = (ImageView) findViewById(R.id.webvi_next);
					nextImage.setAlpha(DISABLE_ALPHA_VALUE);
					WebView webView = (WebView)findViewById(R.id.webvi_webview);
					webView.goForward();
				}
			}
		});

		// Runs before any page has loaded, so the back and forward controls start out in the state
		// the WebView history gives at that point.
		setHistoryProcess();

		// WebViewの設定
		setWebView();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only MENU_DIALOG is built here; any other id returns null.
		switch (id) {
		case MENU_DIALOG:
			ArrayList<String> dialogList = new ArrayList<String>();
			// The item positions 0 to 3 set by the order of these add calls are the cases in the
			// click switch below, so reordering them needs the cases changed too.
			dialogList.add(getString(R.string.soicha_webview_menu_browser));		//0
			dialogList.add(getString(R.string.soicha_webview_menu_intent));		//1
			dialogList.add(getString(R.string.soicha_webview_menu_reload));		//2
			dialogList.add(getString(R.string.soicha_webview_menu_stopLoading));		//3
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.soicha_webview_menu_title)
			.setItems(dialogList.toArray(new String[dialogList.size()]),
				new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which) {
	            	switch (which) {
	            	case 0:
	            		//ブラウザで開く
	            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dispUrl));
				        startActivity(intent);
	            		break;
	            	case 1:
	            		//アプリに渡す
	                    Intent appIntent = new Intent();
	                    appIntent.setAction(Intent.ACTION_SEND);
	                    appIntent.setType("text/plain");
	                    appIntent.putExtra(Intent.EXTRA_TEXT, dispUrl);
	                    // The subject is the WebView's current page title, and the text is the
	                    // address.
	                    appIntent.putExtra(Intent.EXTRA_SUBJECT, ((WebView)findViewById(R.id.webvi_webview)).getTitle());
	                    startActivity(appIntent);
	            		break;
	            	case 2:
	            		//リロード
	            		((WebView)findViewById(R.id.webvi_webview)).reload();
	            		break;
	            	case 3:
	            		//停止
	            		((WebView)findViewById(R.id.webvi_webview)).stopLoading();
	            		break;
	            	}
	            }
			}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Configures the WebView and loads dispUrl; onCreate calls it once, after the history controls
	 * are set.
	 */
	private void setWebView() {
		//キーボードを常に非表示
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		final WebView webview = (WebView)findViewById(R.id.webvi_webview);

		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
				// enterProgressing posts to mHandler, so the icon changes on the UI thread.
				enterProgressing();

				if (url != null) {
					TextView uriBox = (TextView) findViewById(R.id.webvi_url);
					uriBox.setText(url);
					// Keeps the menu's browser and share entries pointed at the page now loading.
					dispUrl = url;
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				leaveProgressing();
				// Re-enables any control a back or forward click disabled, based on the new
				// history.
				setHistoryProcess();
				super.onPageFinished(view,url);
			}

			@Override
			public void onLoadResource (WebView view, String url) {
				if (Build.VERSION.SDK_INT <= 10) {
					//s.youtube.com のURLから動画IDを取り出し、youtube.comの動画URLを開く
					if (url.startsWith("http://s.youtube.com/") && url.contains("el=detailpage")) {
						String youtubeID = null;
						Pattern pattern = Pattern.compile("docid=(.*?)&");
						Matcher matcher = pattern.matcher(url);
						while (matcher.find()) {
							youtubeID = matcher.group(1);
						}
						if (youtubeID != null) {
							view.reload();

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtubeID));
					        startActivity(intent);
						} else {
							super.onLoadResource(view, url);
						}
					} else {
						super.onLoadResource(view, url);
					}
				} else {
					super.onLoadResource(view, url);
				}
			}
		});
		// onProgressChanged does nothing, so the progress icon is driven only by onPageStarted and
		// onPageFinished.
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		//ズームコントロールを有効化し、SDK 5以降はリフレクションで内部フラグを無効化
		webview.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT > 4){
			// Any exception from the reflective access, such as the field not existing on that
			// platform, is swallowed so setup continues.
			try {
				Field nameField = webview.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				nameField.setAccessible(true);
				nameField.set(webview.getSettings(), false);
			} catch (Exception e){
			}

			//PC版のUAに上書き
			if (Build.VERSION.SDK_INT >= 11) {
		          String DESKTOP_USERAGENT =
		              "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_7; en-us) "
		              + "AppleWebKit/530.17 (KHTML, like Gecko) "
		              + "Version/4.0 Safari/530.17";
		          webview.getSettings().setUserAgentString(DESKTOP_USERAGENT);
		      }
		}

		// Clearing history before the first load means back starts from the initial page.
		webview.clearHistory();
		webview.getSettings().setPluginsEnabled(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAllowFileAccess(false);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setSaveFormData(true);
		webview.getSettings().setSavePassword(true);
		webview.requestFocus(View.FOCUS_DOWN);
		// With the wide viewport enabled, a 1 percent initial scale makes the page open fully
		// zoomed out.
		webview.setInitialScale(1);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// The load starts last, so the first request already uses the clients, user agent and
		// settings set above.
		webview.loadUrl(this.dispUrl);
	}

	/**
	 * Sets each history control from the WebView: clickable with alpha 255 when that direction is
	 * possible, otherwise not clickable with alpha 100.
	 */
	private void setHistoryProcess(){
		//各履歴ボタンの処理
		WebView webView = (WebView)findViewById(R.id.webvi_webview);
		boolean canBack = webView.canGoBack();
		LinearLayout previousArea = (LinearLayout) findViewById(R.id.webvi_previous_area);
		ImageView prenviousImage = (ImageView) findViewById(R.id.webvi_previous);
		if( canBack ){
			previousArea.setClickable(true);
			prenviousImage.setAlpha(ENABLE_ALPHA_VALUE);
		}else{
			previousArea.setClickable(false);
			prenviousImage.setAlpha(DISABLE_ALPHA_VALUE);
		}

		boolean canForward = webView.canGoForward();
		LinearLayout nextArea = (LinearLayout) findViewById(R.id.webvi_next_area);
		ImageView nextImage = (ImageView) findViewById(R.id.webvi_next);
		if( canForward ){
			nextArea.setClickable(true);
			nextImage.setAlpha(ENABLE_ALPHA_VALUE);
		}else{
			nextArea.setClickable(false);
			nextImage.setAlpha(DISABLE_ALPHA_VALUE);
		}
	}

	/**
	 * プログレスバーを表示します
	 */
	private void  enterProgressing(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Skipped once the activity is finishing so views are not touched during teardown;
				// the drawable must be Animatable or the cast fails.
				if (!isFinishing()) {
					ImageView progressImage = (ImageView) findViewById(R.id.webvi_progress);
					progressImage.setVisibility(View.VISIBLE);
					Animatable anime = (Animatable)progressImage.getDrawable();
					anime.start();
				}
			}
		});
	}

	/**
	 * プログレスバーを非表示にします
	 */
	private void leaveProgressing(){
		// Stops and hides the progress icon 100 ms after onPageFinished calls this, and is skipped
		// if the activity is finishing by then.
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
				if (!isFinishing()) {
					ImageView progressImage = (ImageView) findViewById(R.id.webvi_progress);
					Animatable anime = (Animatable)progressImage.getDrawable();
					anime.stop();
					progressImage.setVisibility(View.GONE);
				}
			}
		},100);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#setContentView(int)
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Inflated without a parent and passed to setContentView(View), so m_contentView is
		// recorded on this path as well.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#setContentView(android.view.View)
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup)view;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup)view;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mHandler = null;
		// Loading is stopped and both clients are removed before destroy, so no further page
		// callbacks reach this activity; then the recorded view tree has its drawables cleared.
		WebView webView = (WebView) findViewById(R.id.webvi_webview);
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		unregisterForContextMenu(webView);
		webView.destroy();
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView=null;
		System.gc();
	}
}
