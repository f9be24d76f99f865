/*
 * Scales bitmaps to sizes read from dimension resources when the helper is built. The menu and
 * dialog icon sizes are multiplied by the display density, and the max bitmap bounds are used as
 * read. scaleToMenuIcon and scaleToDialogIcon stretch to an exact size, while
 * scaleDownIconIfNeeded keeps the aspect ratio and only shrinks. All three end in scaleBitmap,
 * which applies a scale Matrix through Bitmap.createBitmap. With a null context every size stays
 * 0.
 */
package com.opera.app_widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.opera.R;

public class IconHelper {
	private static String TAG = "IconHelper";
	
	private float mIconWidth;
	private float mIconHeight;
	private float mDialogIconWidth;
	private float mDialogIconHeight;
	private float mMaxBitmapWidth;
	private float mMaxBitmapHeight;
	
    public IconHelper(Context context){
        // A null context skips all reads, leaving every target size at 0.
        if (context != null) {
            WindowManager windowManager = 
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            Resources res = context.getResources();
            mIconWidth = res.getDimension(R.dimen.app_widget_default_icon_width) * displayMetrics.density;
            mIconHeight = res.getDimension(R.dimen.app_widget_default_icon_height) * displayMetrics.density;
            mDialogIconWidth = res.getDimension(R.dimen.app_widget_default_dialog_icon_width) * displayMetrics.density;
            mDialogIconHeight = res.getDimension(R.dimen.app_widget_default_dialog_icon_height) * displayMetrics.density;
            // Unlike the icon sizes above, the max bounds are not multiplied by density.
            mMaxBitmapWidth = res.getDimension(R.dimen.app_widget_max_bitmap_width);
            mMaxBitmapHeight = res.getDimension(R.dimen.app_widget_max_bitmap_height);
        }
    }
    
    public Bitmap scaleToDialogIcon(Bitmap bitmap) {
        return scaleBitmap(bitmap, mDialogIconWidth, mDialogIconHeight);
    }
    
    public Bitmap scaleToMenuIcon(Bitmap bitmap) {
        return scaleBitmap(bitmap, mIconWidth, mIconHeight);
    }
    
    public Bitmap scaleDownIconIfNeeded(Bitmap bitmap) {
        return scaleDownIconIfNeeded(bitmap, mMaxBitmapWidth, mMaxBitmapHeight);
    }
    
    private Bitmap scaleDownIconIfNeeded(Bitmap bmp, float maxWidth, float maxHeight){
        // Null in gives null out.
        if (bmp == null) {
            return bmp;
        }
        float width = bmp.getWidth();
        float height = bmp.getHeight();
        // A bitmap within both bounds is returned as the same object, unscaled.
        if (width <= maxWidth && height <= maxHeight) {
            return bmp;
        }
        // One factor is taken from the longer side and applied to both sides: 200x100 with max
        // 50x50 gives 50/200 = 0.25, so the result is 50x25.
        float scale = (width > height ? maxWidth / width : maxHeight / height);
        width *= scale;
        height *= scale;
        return scaleBitmap(bmp, width, height);
    }

    /**
     * The width and height are target pixel sizes, not factors.
     */
    private Bitmap scaleBitmap(Bitmap bmp, float width, float height) {
        if (bmp == null) {
            return null;
        }
        int originalWidth = bmp.getWidth();
        int originalHeight = bmp.getHeight();
        Matrix matrix = new Matrix();
        // Each axis gets its own ratio, so an exact-size target can change the aspect ratio.
        matrix.postScale(width/originalWidth, height/originalHeight);
        
        // Copies the whole source through the matrix, with filtering enabled.
        return Bitmap.createBitmap(bmp, 0, 0, originalWidth, originalHeight, matrix, true);
    }
}
