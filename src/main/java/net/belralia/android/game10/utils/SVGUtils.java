package net.belralia.android.game10.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * Здесь утилиты для работы с SVG ввиде ресурсов
 */
public final class SVGUtils {

    /**
     * Установка источника
     * @param res_enabled - на базе ресурса инициализируется включенное состояние
     * @param res_disabled - на базе ресурса инициализируется выключленное состояние
     */
    @SuppressLint("NewApi")
    public final static void setupSVGImage(Context context, ImageView imageView, int res_enabled, int res_disabled) {
        try {
            // Layer types exist from API 11 on. PictureDrawable drawing needs the software layer.
            // If the call throws, the method returns and the view keeps its old image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // Both images are parsed before anything is set, so if either fails the view keeps its
            // previous drawable.
            SVG img_svg_enabled = SVG.getFromResource(context, res_enabled);
            SVG img_svg_disabled = SVG.getFromResource(context, res_disabled);

            Drawable drawable_enabled = new PictureDrawable(img_svg_enabled.renderToPicture());
            Drawable drawable_disabled = new PictureDrawable(img_svg_disabled.renderToPicture());

            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable uses the first matching entry, so pressed must come before
            // enabled. Pressed shows the disabled image, and the wildcard catches every other
            // state.
            drawable.addState(new int[]{android.R.attr.state_pressed}, drawable_disabled);
            drawable.addState(new int[]{android.R.attr.state_enabled}, drawable_enabled);
            drawable.addState(StateSet.WILD_CARD, drawable_disabled);

            imageView.setImageDrawable(drawable);
        } catch (SVGParseException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }
}
