/*
 * A ListView whose rows can be reordered by long-press and drag. A long click draws the row into a
 * bitmap and shows it as a translucent overlay window through the WindowManager. Each touch move
 * then slides that overlay vertically, scrolls the list near its top and bottom edges, and reports
 * position changes to a DragListener. Drag state lives partly in this view (mDragging,
 * mLayoutParams) and partly in fields of Soicha.self, which also holds the sortable flag, so every
 * instance reads the same values. Calls run in this order: onItemLongClick, startDrag, duringDrag
 * for each move, then stopDrag on up, cancel or outside.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import jp.co.welrofen.android.soicha.Soicha;

public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener{

//ドラッグ中のスクロール速度
private static final int SCROLL_SPEED_FAST = 25;
private static final int SCROLL_SPEED_SLOW = 8;
/**
 * ARGB_8888 keeps an alpha channel in the captured row image.
 */
private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

/**
 * True from startDrag until stopDrag or removeView; duringDrag and stopDrag do nothing while it is
 * false.
 */
private boolean mDragging = false;
/**
 * Set at each drag start and used there to drop an old overlay and add the new one; later steps
 * fetch the WindowManager again through getWindowManager.
 */
private WindowManager wm;

/**
 * ドラッグイベントリスナ．ドラッグ開始時，ドラッグ中，ドラッグ終了時の動きを指定する．
 * onStartDrag,onDuringDrag,onStopDrag の戻り値はそれぞれ，引数のfrom,toで示された順にデータを並び替えた場合に
 * 妥当な位置に来るようなpositionを返るように実装すること．
 */
public interface DragListener {

    /** ドラッグ開始
     *  @param position          ドラッグ開始位置 (row index)
     *  @return                 ドラッグ中の要素位置 (row index)
     */
    abstract int onStartDrag(int position);

    /** ドラッグ中．ドラッグする要素が移動した場合に呼び出される．
     *  @param positionFrom     移動前の要素位置 (row index)
     *  @param positionTo       移動後の要素位置 (row index)
     *  @return                 移動後の，画面上表示されたデータ上での要素位置 (0 originのview上のindex)
     */
    abstract int onDuringDrag(int positionFrom, int positionTo);

    /** ドラッグ終了
     *  @param positionFrom     ドラッグ開始位置 (row index)
     *  @param positionTo       ドロップ位置
     *  @return                 順序が変更されたかどうか
     */
    abstract boolean onStopDrag(int positionFrom, int positionTo);
}

/**
 * Default listener that moves nothing: onStartDrag returns the same row and onDuringDrag returns
 * the unchanged start row, so the tracked position stays where the drag began; a drop from row 2
 * onto row 5 still reports a reorder.
 */
public static class SimpleDragListener implements DragListener {
    @Override
    public int onStartDrag(int position) {
        return position;
    }

    @Override
    public int onDuringDrag(int positionFrom, int positionTo) {
        return positionFrom;
    }

    @Override
    public boolean onStopDrag(int positionFrom, int positionTo) {
        // Reports "no change" when the positions match or either position is negative. Any other
        // pair counts as a reorder.
        if ((positionFrom == positionTo) || (positionFrom < 0) || (positionTo < 0)) {
            return false;
        }
        return true;
    }
}

/**
 * Starts as a SimpleDragListener; setDragListener may replace it, even with null, which every drag
 * step checks before calling it.
 */
private DragListener mDragListener = new SimpleDragListener();

/**
 * ドラッグ時に要素を半透明画像にする際の背景色をARGBで指定する．
 * この色と半透明になったViewが混色され，ドラッグ中の画像が描画される．
 */
private int mBitmapBackgroundColor = Color.argb(128, 255, 255, 255);

/** ドラッグウィンドウのWindowManager用レイアウトパラメータ */
private WindowManager.LayoutParams mLayoutParams = null;

/**
 * ListViewを生成する．
 * @param context
 */
public SortableListView(Context context) {
    super(context);
    // Registers this view as its own long-click listener so a long press on a row starts a drag;
    // each of the three constructors does the same.
    this.setOnItemLongClickListener(this);
}

/**
 * ListViewを生成する．
 * @param context
 * @param attrs
 */
public SortableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOnItemLongClickListener(this);
}

/**
 * ListViewを生成する．
 * @param context
 * @param attrs
 * @param defStyle
 */
public SortableListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.setOnItemLongClickListener(this);
}

/** ドラッグリスナを設定する．
 * @param listener
 */
public void setDragListener(DragListener listener) {
    mDragListener = listener;
}

/** ソート可能かどうかを設定する．
 * @param b
 */
public void setSortable(boolean b) {
	// The flag is stored on Soicha.self rather than on this view, so it is shared with every
	// reader of that field, including onTouchEvent and onItemLongClick.
	Soicha.self.mSortable = b;
	if (b) {
    	this.setClickable(false);
	} else {
		this.setClickable(true);
	}
}

/** ドラッグ中背景色を設定する．
 * @param color
 */
@Override
public void setBackgroundColor(int color) {
    // Overrides the view method without calling super: the list's own background stays unchanged
    // and the color is only used behind the drag image.
    mBitmapBackgroundColor = color;
}

/** ソート可能かどうかを返す．
 */
public boolean getSortable() {
	return Soicha.self.mSortable;
}

/** タッチイベントの座標から，対応する要素の位置を取得する．
 * @param event 座標を含むイベント
 * @return    イベントの座標要素位置．イベントの座標上に要素がない場合は，INVALID_POSITION
 */
private int eventToPosition(MotionEvent event) {
    // Casts the float coordinates to int; a point over no row, such as over a divider or below the
    // last item, gives INVALID_POSITION.
    return pointToPosition((int) event.getX(), (int) event.getY());
}

/**
 * {@inheritDoc}
 * ドラッグ．
 */
@Override
public boolean onTouchEvent(MotionEvent event) {
    // When not sortable every event goes straight to ListView, so scrolling and clicks work
    // normally.
    if (!Soicha.self.mSortable)
        return super.onTouchEvent(event);

    switch (event.getAction()) {
        // ACTION_DOWN is always passed on to ListView, whose handling is what later detects the
        // long press that starts a drag.
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            // A move is consumed only while a drag is active; otherwise ListView scrolls as usual.
            if(duringDrag(event,false))
                return true;
            break;
        case MotionEvent.ACTION_CANCEL:
        // Cancel and outside end the drag without telling the listener; only ACTION_UP counts as a
        // drop.
        case MotionEvent.ACTION_OUTSIDE:
            if(stopDrag(event,false))
                return true;
            break;
        case MotionEvent.ACTION_UP:
            if(stopDrag(event,true))
                return true;
            break;
    }
    return super.onTouchEvent(event);
}

/**
 * {@inheritDoc}
 * ドラッグ開始時の処理
 */
@Override
public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
    // Records the pressed row both as the drag source and in mPositionFromPageNo before starting;
    // returning true consumes the long click so no item click follows.
    if (this.getSortable()) {
        Soicha.self.mPositionFrom = position;
        Soicha.self.mPositionFromPageNo = position;
        return startDrag();
    }
    return false;
}

/** ドラッグの開始処理．
 *  mDragListener.onStartDragの戻り値をドラッグ中の要素位置とする．
 * @return mDragImageViewが表示されるかどうか
 */
private boolean startDrag() {
    // long クリックとドラッグの判定ミス対策
    if (Soicha.self.mPositionFrom < 0)
        return false;

    // Set before the duringDrag call at the end of this method, which does nothing while this is
    // false.
    mDragging = true;

    // 参照ビューの取得
    View itemView = getChildByIndex(Soicha.self.mPositionFrom);

    // ドラッグ画像の生成
    Canvas mDragImageCanvas = new Canvas();
    wm = getWindowManager();

    // Captures the row at its current size by drawing it into a new bitmap; the row has to be on
    // screen, since getChildByIndex reaches only visible children.
    Soicha.self.mDragBitmap = Bitmap.createBitmap(
            itemView.getWidth(), itemView.getHeight(), DRAG_BITMAP_CONFIG);
    mDragImageCanvas.setBitmap(Soicha.self.mDragBitmap);
    itemView.draw(mDragImageCanvas);

    // Removes an overlay left from an earlier drag so only one drag window is attached at a time.
    if (Soicha.self.mDragImageView != null) {
        wm.removeView(Soicha.self.mDragImageView);
    }

    // Layout params are built once and reused by later drags; only y is changed here.
    if (mLayoutParams == null) {
        initLayoutParams();
    }
    // Starts the overlay 10 px above the pressed row's bottom edge; the first duringDrag call
    // reads this y back as its pointer position.
    mLayoutParams.y = itemView.getBottom() - 10;

    // WindowManager にViewを追加
    Soicha.self.mDragImageView = new ImageView(getContext());
    Soicha.self.mDragImageView.setBackgroundColor(mBitmapBackgroundColor);
    Soicha.self.mDragImageView.setImageBitmap(Soicha.self.mDragBitmap);

    // ドラッグ画像を半透明にする
    Soicha.self.mDragImageView.setAlpha(125);
    // Flags from initLayoutParams make the overlay untouchable, so further touch events keep
    // reaching this list.
    wm.addView(Soicha.self.mDragImageView, mLayoutParams);

    // 先頭画像の変更判定
    if (mDragListener != null) {
        // The listener may map the start row to another index, and that value becomes the tracked
        // position.
        Soicha.self.mPositionFrom = mDragListener.onStartDrag(Soicha.self.mPositionFrom);
    }

    // Runs one drag step with the stored down event and firstFlg true so the overlay is placed at
    // once; the long click is consumed only if that step ran.
    if(duringDrag(Soicha.self.mActionDownEvent,true))
        return true;
    else
    return false;
}

/** ドラッグ中の処理．
 *  画面の上端・下端付近では一覧をスクロールし，ドラッグ画像の位置を更新する．
 * @param event ドラッグ中のタッチイベント
 * @param firstFlg ドラッグ開始直後かどうか
 * @return mDragImageViewが表示状態かどうか
 */
private boolean duringDrag(MotionEvent event,boolean firstFlg) {
    // Needs both an active drag and an attached overlay; otherwise the event is left to ListView.
    if (!mDragging || (Soicha.self.mDragImageView == null)) {
        return false;
    }
    int currentX = (int)event.getX();
    int currentY;
    int position;
    // On the first step the y stored in mLayoutParams is used instead of the event's y.
    if(firstFlg){
    	currentY = mLayoutParams.y;
    }else{
    	currentY = (int) event.getY();
    }

    int totalHeight = getHeight();

    // Time since the finger went down; edge scrolling is held off for the first 500 ms so a long
    // press near an edge does not scroll at once.
    long delyTime = event.getEventTime() - event.getDownTime();
    int halfTotalHeight = totalHeight/2;
    // With totalHeight 900, line1 is 100 and line2 is 225: y 50 scrolls at -25, y 150 at -8, y 700
    // at +8, y 850 at +25, and any y from 225 to 675 does not scroll.
    int scrollSpeedLine1 = totalHeight / 9; // スクロールの速度大だと判定する幅
    int scrollSpeedLine2 = totalHeight / 4; // スクロールすると判定する幅
    int mScrollSpeed = 0;
    if(delyTime < 500){//長押しで画面スクロール開始
    	mScrollSpeed = 0;
    }else if (currentY < scrollSpeedLine2) { // 上端付近
        if (currentY < scrollSpeedLine1) {
            mScrollSpeed = -SCROLL_SPEED_FAST;
        }else{
            mScrollSpeed = -SCROLL_SPEED_SLOW;
        }
    } else if (currentY > (totalHeight - scrollSpeedLine2)) { // 下端付近
        if (currentY > (totalHeight - scrollSpeedLine1)) {
            mScrollSpeed = SCROLL_SPEED_FAST;
        }else{
            mScrollSpeed = SCROLL_SPEED_SLOW;
        }
    }
    if (mScrollSpeed != 0) {
        // Scrolls by re-anchoring the row under the list's vertical middle; if that point is on no
        // row, a point 64 px plus the divider height lower is tried.
        position = pointToPosition(0, halfTotalHeight);
        if (position == INVALID_POSITION) {
            position = pointToPosition(0, halfTotalHeight + getDividerHeight() + 64);
        }
        View v = getChildByIndex(position);

        if (v != null) {
            int top = v.getTop();
            // Moving the anchor row's top by minus the speed shifts the content: speed -25 moves
            // it 25 px down and reveals rows above, +25 moves it up.
            setSelectionFromTop(position, top - mScrollSpeed);
        }
    }

    if (Soicha.self.mDragImageView.getHeight() < 0) {
        Soicha.self.mDragImageView.setVisibility(INVISIBLE);
    } else {
        Soicha.self.mDragImageView.setVisibility(VISIBLE);
    }

    // Only y follows the pointer; x keeps the value from initLayoutParams, so the overlay slides
    // vertically.
    updateLayoutParams(currentX,currentY);
    getWindowManager().updateViewLayout(Soicha.self.mDragImageView, mLayoutParams);

    if (mDragListener != null) {
        // The listener gets the tracked row and the row under the pointer (INVALID_POSITION off
        // any row); its return value replaces the tracked row, so each move is measured from where
        // the item was last reported.
        int position2 = mDragListener.onDuringDrag(Soicha.self.mPositionFrom, pointToPosition(currentX, currentY));
        Soicha.self.mPositionFrom = position2;
    }
    // Returns true on every active step, so the move is consumed and ListView does not also scroll
    // by touch.
    return true;
}

/** ドラッグ終了時の処理．
 * ドロップの場合は，リスナに並び替えを通知する．
 * @param event ドラッグ中のタッチイベント
 * @param drop ドロップかどうか(キャンセルの場合はfalse)
 */
private boolean stopDrag(MotionEvent event,boolean drop) {
    if (!mDragging) {
        return false;
    }

    // ListViewの状態を復元
    if (drop && (mDragListener != null)) {
        // The listener is told before the overlay goes, with the row under the release point as
        // the target; its boolean result is not used here.
        mDragListener.onStopDrag(Soicha.self.mPositionFrom, eventToPosition(event));
    }

    // Cleared whether or not the listener was called, so later moves are ignored.
    mDragging = false;
    if (Soicha.self.mDragImageView != null) {
        getWindowManager().removeView(Soicha.self.mDragImageView);
        Soicha.self.mDragImageView = null;
        Soicha.self.mDragBitmap = null;
        // True tells onTouchEvent to consume the event; with no overlay the event goes on to
        // ListView.
        return true;
    }
    return false;
}

/**
 * Tears down an active drag without notifying the listener, for callers outside the touch flow.
 */
public void removeView(){
    if(mDragging){
        getWindowManager().removeView(Soicha.self.mDragImageView);
        Soicha.self.mDragImageView = null;
        Soicha.self.mDragBitmap = null;

        mDragging = false;
    }
}

/** 指定した位置のViewを返す．(0-originのindex)
 * @param position 要素位置(0- Origin)
 */
private View getChildByIndex(int position) {
    // Converts an adapter position to a child index: position 12 with first visible 10 gives child
    // 2, and rows off screen give null.
    return getChildAt(position - getFirstVisiblePosition());
}

protected WindowManager getWindowManager() {
    // ドラッグ毎に保持しない
    return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
}

protected void initLayoutParams() {

    mLayoutParams = new WindowManager.LayoutParams();
    mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    // Not focusable and not touchable, so the overlay neither takes focus nor intercepts touches;
    // no-limits lets it be placed past the screen edges.
    mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    // A translucent format lets the alpha set on the image show through.
    mLayoutParams.format = PixelFormat.TRANSLUCENT;
    mLayoutParams.windowAnimations = 0;
    // 親を基準とする座標に変更
    mLayoutParams.x = getLeft();
    mLayoutParams.y = getTop();

}

protected void updateLayoutParams(int curX, int curY) {
    // Adds the list's top to a list-relative pointer y: with top 120 and pointer 300, the overlay
    // is placed at 420.
    mLayoutParams.y = getTop() + curY;
}
}
