/*
 * A clickable text span that, when tapped, clears the text view's selection and opens the image
 * viewer screen, passing along the image's full and original URLs, its file name and the related
 * tweet element as intent extras.
 */
package jp.co.welrofen.android.soicha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;

import jp.co.welrofen.android.soicha.activity.ImageViewerActivity;

public class ImageClickableSpan extends ClickableSpan {
    Context context;
    ImageUrl imageUrl;
    Serializable tweetElement;
    TextView textView;
    /**
     * The context must be an Activity, because onClick casts it to launch the viewer; the negative
     * request code means no result comes back.
     */
    public ImageClickableSpan(Context context, ImageUrl imageUrl, Serializable tweetElement, TextView textView) {
        this.context = context;
        this.imageUrl = imageUrl;
        this.tweetElement = tweetElement;
        this.textView = textView;
    }
    @Override
    public void onClick(View v) {
        // The cast requires the text view to hold Spannable text, which is true whenever it
        // contains this span.
        Selection.removeSelection((Spannable)textView.getText()); // クリック時選択部分の色が変わってしまう為
        Intent intent;
        intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("image_url_key", imageUrl.fullImageURL);
        intent.putExtra("original_url_key", imageUrl.originalURL);
        intent.putExtra("file_name_key", imageUrl.fileName);
        intent.putExtra("tweet_element_key", tweetElement);
        ((Activity)context).startActivityForResult(intent, -1); // 結果は待たないので-1
    }
}
