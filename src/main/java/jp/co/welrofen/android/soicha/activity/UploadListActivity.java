/*
 * Shows the photos passed in through the launching intent as a list, lets the user switch between
 * a viewing mode and a deleting mode, and hands the possibly changed list back when Back is
 * pressed. onCreate reads the list, builds one element per photo through setAdapter and binds the
 * mode button. removeAndRefresh and onActivityResult each change photoInfoList and then rebuild
 * the adapter from it. selectedImagePosition is never set in this class, but it decides which
 * entry an edited photo replaces. The setContentView overrides keep the root view so that
 * onDestroy can clear its drawables.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.adapter.UploadListAdapter;
import jp.co.welrofen.android.soicha.adapter.UploadListElement;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.PhotoUploadContainer;

/**
 * アップロードリビュー一覧画面
 */
public class UploadListActivity extends Activity {

    /**
     * 画像編集モードのint定数
     */
    public final static int VIEW_MODE = 0;
    /**
     * changeMode flips mode between these two values; any value other than VIEW_MODE switches back
     * to VIEW_MODE.
     */
    public final static int DELETE_MODE = 1;

    /**
     * ImageView用のリクエストコード値
     */
    public final static int IMAGE_VIEW = 100;


    /**
     * 引数・戻り値渡しキーワード
     */
    public final static String PHOTO_INFO_LIST = "photo_info_list";
    /**
     * Key under which the image view result carries the edited photo read in onActivityResult.
     */
    public final static String NEW_PHOTO_INFO = "new_photo_info";

    /**
     * アダプタ関係
     */
    private ListView lv;
    /**
     * gl is the frame that receives the inflated timeline layout, and lv is the ListView found
     * inside that layout.
     */
    private FrameLayout gl;

    /**
     * ContentView上位をViewGroupを取得/保持する
     */
    private ViewGroup m_contentView = null;

    /**
     * 画面モード
     */
    public int mode = VIEW_MODE;

    /**
     * 選択された画像のポジション
     */
    public int selectedImagePosition = 0;


    /**
     * アップロード写真情報リスト
     */
    private ArrayList<PhotoUploadContainer> photoInfoList = null;




    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        //ウインドウタイトルなしの設定　必ずセットコンテントビューの前に設定する
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs through the overridden setContentView(int), which inflates the layout and records
        // its root in m_contentView.
        setContentView(R.layout.upload_list);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // フレームレイアウトを貼り付ける
        gl = (FrameLayout) findViewById(R.id.updli_frame);
        // Inflated with no parent and then added to the frame by hand.
        View v = inflater.inflate(R.layout.timeline, null);
        gl.addView(v);
        v.setVisibility(View.VISIBLE);

        lv = (ListView) v.findViewById(R.id.timelineBody);

        //	  このアクティビティでキーボードが出ないように制御
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 引数チェック
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If there are no extras or the key is absent, photoInfoList stays null.
            photoInfoList = (ArrayList<PhotoUploadContainer>) extras.getSerializable(PHOTO_INFO_LIST);
        }
        // Without a list there is nothing to show, so this toasts, finishes and returns before
        // setAdapter would iterate a null list.
        if (photoInfoList == null) {
            Toast.makeText(getApplicationContext(), R.string.imgvi_get_image_error, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // アダプタのセット
        setAdapter();

        //画像編集モード変更ボタンをバインドする
        findViewById(R.id.updli_BtnModeChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeMode();

            }
        });


    }


    /**
     * リストアダプタをセットする。
     * 配列の更新後には必須。もしくは各種notify...()。
     */
    private void setAdapter() {

        // まずはエレメントをリストから生成する
        ArrayList<UploadListElement> adapterElement = new ArrayList<UploadListElement>();
        // Each element gets its current index, so three photos become 0, 1 and 2. Rebuilding after
        // a removal renumbers the elements so they match the list again.
        int position = 0;
        for (PhotoUploadContainer photoInfo : photoInfoList) {
            UploadListElement uploadListElement = new UploadListElement(position, photoInfo);

            position++;
            adapterElement.add(uploadListElement);
        }
        // 次に、アダプタに格納する
        UploadListAdapter uploadListAdapter = new UploadListAdapter(this, R.layout.upload_list, adapterElement);

        lv.setAdapter(uploadListAdapter);
    }


    /**
     * 画像編集モードを変更する
     * 現状はViewModeと画像削除モードを変更できるだけ
     */
    private void changeMode() {

        //アダプタを取得しリフレッシュさせる
        UploadListAdapter uploadListAdapter = (UploadListAdapter) lv.getAdapter();

        // 現在のモードから修正
        if (this.mode == VIEW_MODE) {
            // The data is unchanged; the notify only redraws the rows so they can show the new
            // mode.
            this.mode = DELETE_MODE;
            //   モード変更をアダプタにリフレッシュさせる
            uploadListAdapter.notifyDataSetChanged();
        } else {
            this.mode = VIEW_MODE;
            //   モード変更をアダプタにリフレッシュさせる
            uploadListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 指定されたポジションの画像をリストから削除する
     *
     * @param removePosition
     */
    public void removeAndRefresh(int removePosition) {
        // リストから削除する
        photoInfoList.remove(removePosition);
        // 再度アダプタをセットしリフレッシュさせる
        setAdapter();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Only IMAGE_VIEW is handled, and resultCode is not checked, so any return that
            // carries a photo replaces the entry.
            case IMAGE_VIEW:
                // ImageViewから戻ってきた場合の処理
                // 画像が編集されている場合のみ上書きする
                if (intent != null && intent.getExtras() != null) {
                    Serializable newPhotoInfo = intent.getExtras().getSerializable(NEW_PHOTO_INFO);
                    // The instanceof test also rejects null. A valid photo replaces the entry at
                    // selectedImagePosition.
                    if (newPhotoInfo != null && newPhotoInfo instanceof PhotoUploadContainer) {
                        photoInfoList.set(this.selectedImagePosition, (PhotoUploadContainer) newPhotoInfo);
                        // 画像が変更された場合のみリストを再度セットする
                        this.setAdapter();
                    }
                }
                break;
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back puts the current list into the result with RESULT_OK and finishes, instead of
            // the default back handling.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra(PHOTO_INFO_LIST, photoInfoList);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void setContentView(int layoutResID) {
        // The cast requires the root of the layout to be a ViewGroup.
        ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(
                layoutResID, null);

        setContentView(mainView);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        // Stored so that onDestroy can walk the whole view tree from the root.
        m_contentView = (ViewGroup) view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        m_contentView = (ViewGroup) view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the drawables of every view under the recorded root, then drops the reference so
        // the tree can be collected.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        // Only asks the runtime to run garbage collection; it does not force it.
        System.gc();
    }


}
