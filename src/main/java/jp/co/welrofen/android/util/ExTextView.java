/*
 * A TextView whose text the user can select by touch. On Android 3.0 and later it switches on the
 * platform textIsSelectable through an ExTextViewHoneycomb helper and passes touches to TextView.
 * On older versions, once selection is enabled, onTouchEvent records the offset touched on
 * ACTION_DOWN. updateDragSelection then turns later moves into a Selection span, but ignores small
 * moves while the touch still counts as a click. getOffset maps touch coordinates to a character
 * offset for both the start and the end of the drag.
 */
package jp.co.welrofen.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethod;
import android.widget.TextView;

import java.util.Map;

/**
 * TextViewを継承しtextIsSelectable相当の機能を追加。
 * タッチイベントで文字の選択状態を1文字または範囲で行え、文字のドラッグなどにより範囲の拡大縮小も可能。
 * textIsSelectable相当の機能は十分ではなく、画面オブジェクトのフォーカス、外部からの選択状態のセットなどはできない。
 */
@TargetApi(11)
public class ExTextView extends TextView {
    /**
     * ドラッグ開始時のオフセット
     */
    int mOffsetDragStart = -1;
    /**
     * ドラッグ終了時のオフセット
     */
    int mOffsetDragEnd;
    /**
     * クリック相当状態かどうか。クリック相当状態の場合真。
     */
    boolean mClickMode;
    /**
     * ドラッグ開始時のX座標
     */
    int mDragStartX;
    /**
     * ドラッグ開始時のY座標
     */
    int mDragStartY;

    /**
     * textIsSelectable相当の機能。
     */
    public ExTextViewHoneycomb honeyView;

    /**
     * Read by onTouchEvent on versions below 11 to decide whether touches drive the custom
     * selection. It is set by both setSelectEnabled variants.
     */
    boolean selectEnabledFlg = false;

    /**
     * Every constructor funnels into the seven-argument one, which hands the context, attrs and
     * defStyle to TextView.
     */
    public ExTextView(Context context) {
        this(context, (AttributeSet) null, (Map) null);
    }

    public ExTextView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public ExTextView(Context context, MovementMethod movement, InputMethod input) {
        this(context, null, null, movement, input, null, android.R.attr.textViewStyle);
    }

    public ExTextView(Context context, MovementMethod movement, InputMethod input, TransformationMethod transformation) {
        this(context, null, null, movement, input, transformation, android.R.attr.textViewStyle);
    }

    public ExTextView(Context context, AttributeSet attrs, Map inflateParams) {
        this(context, attrs, inflateParams, null, null, null, android.R.attr.textViewStyle);
    }

    public ExTextView(Context context, AttributeSet attrs, Map inflateParams, int defStyle) {
        this(context, attrs, inflateParams, null, null, null, defStyle);
    }

    public ExTextView(Context context, AttributeSet attrs, Map inflateParams, MovementMethod movement, InputMethod input, TransformationMethod transformation, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 文字選択を行えるか。
     * @param flg 真の場合は選択可。
     */
    @TargetApi(11)
    public void setSelectEnabled(boolean flg) {
        //親へのタップイベントの横取りを抑制
        getParent().requestDisallowInterceptTouchEvent(flg);

        // 選択可不可setter用
        selectEnabledFlg = flg;

        // The helper is created on the first call and then reused; the selectable state itself is
        // set by the setTextIsSelectable call that follows.
        if (Build.VERSION.SDK_INT >= 11) {
            if(honeyView == null) {
                honeyView = new ExTextViewHoneycomb(this, flg);
            }
            honeyView.setTextIsSelectable(flg);
        }
    }

    /**
     * 文字選択を行えるか。textIsSelectableは変更しない。
     * @param flg 真の場合は選択可。
     */
    @TargetApi(11)
    public void setSelectEnabledWithNoSelectable(boolean flg) {
        //親へのタップイベントの横取りを抑制
        getParent().requestDisallowInterceptTouchEvent(flg);
        // 選択可不可setter用
        selectEnabledFlg = flg;
    }

    /**
     * 文字選択を行えるかの状態を返す。
     * @return 文字選択可。
     */
    public boolean isSelectEnabled() {
        return selectEnabledFlg;
    }

    /**
     * 選択状態の解除。
     */
    public void resetSelection() {
        // Below API 11 the selection collapses to a cursor at offset 0. From API 11 on, the
        // selection is removed and selection is switched off only when the text is Spannable.
        if (Build.VERSION.SDK_INT < 11) {
            Selection.setSelection((Spannable)getText(), 0, 0);
        }else {
            if(honeyView == null) {
                honeyView = new ExTextViewHoneycomb(this, false);
            }

            if (getText() instanceof Spannable) {
                Selection.removeSelection((Spannable)getText());
                honeyView.setTextIsSelectable(false);
            }
        }
    }

    /**
     * タップイベントからドラッグ範囲の選択の終端を設定する場合およびカーソル移動の移動先の両方で、
     * X,Y座標からオフセットを取得する。
     * @param x X座標
     * @param y Y座標
     * @return TextViewの文字列でのカーソルの位置
     */
    public int getOffset(int x, int y) {
        // パディングは考慮しない
        x = x + 0 ;
        // getLayout returns null until the view has been laid out, so this must be called only
        // after layout.
        y = y + 0 ;

        // Layoutを取得
        Layout layout = getLayout();

        // ドラッグ先のYからライン番号を取得
        int line = layout.getLineForVertical(y);

        // ドラッグ先Line＝0かつドラッグ先Y座標 < ライン0の開始Y座標 ⇒ カーソルインデックスは0
        if (line == 0 && y < layout.getLineTop(line)) {
            // A point above the top of the first line maps to offset 0.
            return 0;
        }

        // ドラッグ先Y座標 > 最終ライン以降の開始Y座標 ⇒ カーソルインデックスは本文最終
        if (line >= layout.getLineCount() - 1 && y >= layout.getLineTop(line + 1)) {
            // On the last line, getLineTop(line + 1) is that line's bottom edge, so a point below
            // all of the text maps to the end of the text.
            return layout.getText().length();
        }
        // 任意の位置でカーソルインデックスを取得
        return layout.getOffsetForHorizontal(line, x);
    }

    /**
     * 文字の選択または選択領域の変更を行う。
     * @param x 選択または選択領域変更のX座標。
     * @param y 選択または選択領域変更のY座標。
     * @param finish 終了時の場合に真。真の場合はクリック相当状態の判定を行わない。
     */
    private void updateDragSelection(int x, int y, boolean finish) {
        //選択時の初期オフセットが設定されている
        if (mOffsetDragStart != -1) {
            //終了時でなくクリック相当状態の場合
            if (!finish) {
                // While the touch still counts as a click, moves inside the threshold are ignored.
                // A finishing call (ACTION_UP) skips this check and always sets the selection.
                if (mClickMode) {
                    //微小な移動はクリック相当状態とみなす
                    //しきい値はX方向が行の高さの0.3倍、Y方向が0.7倍
                    int x_delt = x - mDragStartX;
                    if (x_delt < 0) x_delt = -x_delt;
                    int y_delt = y - mDragStartY;
                    if (y_delt < 0) y_delt = -y_delt;

                    //１行の高さ (10倍した状態)
                    int hite10 = (int)((float)getLineHeight() * 10.0f);
                    // The integer arithmetic gives thresholds of 0.3 and 0.7 line heights. With a
                    // line height of 20, hite10 is 200, so the X limit is x_delt*10 < 60 (under
                    // 6px) and the Y limit is y_delt*10 < 140 (under 14px).
                    if (x_delt * 10 < hite10 / 10 * 3 && y_delt * 10 < hite10 / 10 * 7) {
                        //クリック相当状態のため処理を行わない
                        return;
                    }
                }
            }

            //オフセットの計算＆設定
            mOffsetDragEnd = getOffset(x, y);

            // Once the end offset differs from the start, click mode ends for good, so later small
            // moves also update the selection.
            if (mOffsetDragStart != mOffsetDragEnd) {
                mClickMode = false;
            }
            // The lower offset always goes first, so a drag backwards selects the same span as a
            // drag forwards.
            if (mOffsetDragStart < mOffsetDragEnd) {
                Selection.setSelection((Spannable)getText(), mOffsetDragStart, mOffsetDragEnd);
            }else {
                Selection.setSelection((Spannable)getText(), mOffsetDragEnd, mOffsetDragStart);
            }

        }
    }

    /**
     * タッチ・ドラッグイベントを判別し、文字選択動作を行う。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The custom selection runs only below API 11 and only while selection is enabled; in
        // every other case TextView handles the event.
        if (Build.VERSION.SDK_INT < 11) {
            if(selectEnabledFlg == true) {
                //親のScrollViewの余分なタップイベントの抑制
                getParent().requestDisallowInterceptTouchEvent(true);

                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (event.getAction()) {
                // TextView gets the down event first. The start offset and position are then
                // recorded, and click mode begins; until then mOffsetDragStart is -1 and
                // updateDragSelection does nothing.
                case MotionEvent.ACTION_DOWN:
                    // デフォルトの動作
                    super.onTouchEvent(event);
                    mClickMode = true;
                    //現在のタッチ位置から、オフセットを取得する

                    mOffsetDragStart = getOffset(x, y);

                    mDragStartX = x;
                    mDragStartY = y;
                    Log.d("Soicha", "down : x:" + x + " y:" + y + " " + event.toString());
                    break;
                case MotionEvent.ACTION_UP:
                    // If the finger never left the start offset, the selection is set to a
                    // zero-length span there.
                    updateDragSelection(x, y, /*finish*/true);
                    Log.d("Soicha", "up : x:" + x + " y:" + y + " " + event.toString());
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateDragSelection(x, y, /*finish*/false);
                    Log.d("Soicha", "move : x:" + x + " y:" + y + " " + event.toString());
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.d("Soicha", "cancel : x:" + x + " y:" + y + " " + event.toString());
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    Log.d("Soicha", "outside : x:" + x + " y:" + y + " " + event.toString());
                    break;
                default:
                    Log.d("Soicha", "default : x:" + x + " y:" + y + " " + event.toString());
                    break;
                }
            } else {
                //親のScrollViewの余分なタップイベントの抑制
                getParent().requestDisallowInterceptTouchEvent(false);
                super.onTouchEvent(event);
            }
        } else {
            //選択は標準の選択機能に任せる
            //親のScrollViewの余分なタップイベントの抑制
            getParent().requestDisallowInterceptTouchEvent(false);

            super.onTouchEvent(event);
        }
        // Returning true claims every event, so this view keeps receiving the move and up events
        // of a gesture even when TextView did not handle them.
        return true;
    }

}
