/*
 * A serializable holder for one link's thumbnail, full-size and original URLs and file name,
 * marked by type as an image or a geo coordinate.
 */
package jp.co.welrofen.android.soicha;

import java.io.Serializable;

public class ImageUrl implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int TYPE_IMAGE = 1; // 画像URL
    public static final int TYPE_GEO = 2; // GEO座標
    public String thumbnailURL;
    public String fullImageURL;
    public String originalURL;
    public String fileName;
    public int type;
}
