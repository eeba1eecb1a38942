package mirovan.hearthisat.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the image with RenderScript's ScriptIntrinsicBlur. The
 * RenderScript context is created here, so a device without RenderScript throws
 * RSRuntimeException from the constructor.
 */
public class Blur implements Transformation {
    private final RenderScript mRenderScript;
    private final int mRadius;

    public Blur(Context context, int radius) {
        mRenderScript = RenderScript.create(context);
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap blurred = source.copy(Bitmap.Config.ARGB_8888, true);
        Allocation input = Allocation.createFromBitmap(mRenderScript, blurred);
        Allocation output = Allocation.createTyped(mRenderScript, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        script.setRadius(mRadius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(blurred);
        source.recycle();
        return blurred;
    }

    @Override
    public String key() {
        return "blur" + mRadius;
    }
}
