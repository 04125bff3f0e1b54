/*
 * A frame layout that inflates custom_imv and shows an image or a generated barcode in its
 * ImageView, with a loading overlay on top. bindImage and bindBarcode make the progress bar
 * visible, cancel any earlier request and keep the new one. The loader reports back through this
 * ImageLoadListener: onSuccess and onFailure hide the bar, and onCancelled only logs. Colour
 * filtering and scale type are set separately and apply to whatever the ImageView shows.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.widgets;

import imageloading.ImageLoadListener;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;

import cynelia.com.occasio.R;
import cynelia.com.occasio.io.types.data.individual.Text;
import cynelia.com.occasio.io.types.data.individual.image.ImageDataType;
import cynelia.com.occasio.io.types.data.ui.BarcodeFormat;
import cynelia.com.occasio.loaders.ImageLoaderFactory;
import cynelia.com.occasio.loaders.Request;
import cynelia.com.occasio.update_notifications.IUpdatables;

public class CustomImageView
    extends android.widget.FrameLayout
    implements ImageLoadListener
{
    private static final String TAG = "CustomImageView";

    /**
     * Protected so that subclasses can reach the ImageView directly.
     */
    protected final ImageView mContentImv;
    private final ContentLoadingProgressBar mLoadingProgressBar;
    /**
     * Only the latest request is held; each bind cancels it before starting another, so at most
     * one request is tracked.
     */
    private Request currentRequest;

    public CustomImageView(Context context)
    {
        super(context);

        inflate(getContext(), R.layout.custom_imv, this);

        mLoadingProgressBar = findViewById(R.id.pb_loading_overlay);

        mContentImv = findViewById(R.id.imv_content);
        mContentImv.setAdjustViewBounds(true);
    }

    /**
     * Builds one filter: greyscale first when greyscale is set, then the colour tint. A null
     * colour leaves the tint step as identity, so with neither option the image is unchanged.
     */
    public void applyColourOverlays(@Nullable Integer colour, boolean greyscale) {
        ColorMatrix compiledMatrix = new ColorMatrix();

        ColorMatrix greyscaleMatrix = new ColorMatrix();
        if(greyscale) {
            greyscaleMatrix.setSaturation(0f);
        }

        ColorMatrix colourMatrix = new ColorMatrix();
        if(colour != null) {
            // The tint writes the colour's channels as constant outputs and scales the source
            // alpha by the colour's alpha. Example: 0x80FF0000 gives R=255, G=0, B=0, and alpha
            // equal to the source alpha times 128/255, about half.
            colourMatrix.set(new float[]{
                    0f, 0f, 0f, 0f, Color.red(colour),
                    0f, 0f, 0f, 0f, Color.green(colour),
                    0f, 0f, 0f, 0f, Color.blue(colour),
                    0f, 0f, 0f, Color.alpha(colour) / 255.0f, 0f
            });
        }

        // postConcat applies the greyscale matrix first and the tint after it.
        compiledMatrix.postConcat(greyscaleMatrix);
        compiledMatrix.postConcat(colourMatrix);

        mContentImv.setColorFilter(new ColorMatrixColorFilter(compiledMatrix));
    }

    public void bindBarcode(Text value, BarcodeFormat format, int colour) {
        // With a null value or format nothing changes: the previous image, request and scale type
        // stay.
        if((value != null) && (format != null)) {
            mLoadingProgressBar.setVisibility(android.view.View.VISIBLE);
            // Stretches the barcode to fill the view, replacing any scale type set by
            // setCropToFill until that is called again.
            mContentImv.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            if(currentRequest != null){
                currentRequest.cancel();
            }

            currentRequest = ImageLoaderFactory.getInstance().loadBarcode(value.getValue(), format.getFormat(), colour, mContentImv, this);
        }
    }

    public void bindImage(ImageDataType value, IUpdatables iUpdatables)
    {
        // With no value or no image source, the call does nothing and the current image and
        // request remain.
        if((value != null) && (value.getImageSource(iUpdatables)) != null) {
            mLoadingProgressBar.setVisibility(android.view.View.VISIBLE);
            if(currentRequest != null){
                currentRequest.cancel();
            }

            currentRequest = value.getImageSource(iUpdatables).load(null, mContentImv, this);
        }
    }

    public void clearImage()
    {
        // Only the bitmap is cleared; currentRequest and the progress bar are left as they are.
        mContentImv.setImageBitmap(null);
    }

    @Override
    public void onCancelled()
    {
        Log.d(TAG, "Image load cancelled due to subsequent image request");
    }

    @Override
    public void onFailure()
    {
        mLoadingProgressBar.setVisibility(android.view.View.GONE);
    }

    @Override
    public void onSuccess()
    {
        mLoadingProgressBar.setVisibility(android.view.View.GONE);
    }

    /**
     * true uses CENTER_CROP, filling the view and cutting off overflow; false uses FIT_CENTER,
     * showing the whole image inside the bounds.
     */
    public void setCropToFill(boolean fill)
    {
        if(fill) {
            mContentImv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        } else {
            mContentImv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        }
    }
}
