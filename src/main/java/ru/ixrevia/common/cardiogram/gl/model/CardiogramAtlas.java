package ru.ixrevia.common.cardiogram.gl.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;

import app.dongle.signal.Lead;
import ru.ixrevia.common.ecg.wavelet.EcgAnnotation;

/**
 * One texture holding everything the cardiogram draws from bitmaps: the lead name buttons (laid
 * out by LabelRenderer), a row of dot glyphs (one cell per EcgAnnotation, in ordinal order) and a
 * column of feature letters (P, Q, R, S, T). Texture rects are flipped: top holds the larger v
 * (the bitmap's lower edge), bottom the smaller one.
 * build() and the texture calls must run on the GL thread.
 */
public class CardiogramAtlas {
    private static final String[] featureLetters = {"P", "Q", "R", "S", "T"};
    private static final int LABEL_TEXT_SIZE = 8;
    private static final int LABEL_PADDING = 3;

    private final Context context;
    private final Lead[] leads;
    private final float stripScale;
    private final float legendHalfSize;
    private LabelRenderer labelLayout;
    private int bitmapWidth;
    private int bitmapHeight;
    private int dotTop;
    private int letterTop;
    private boolean built;
    private int textureId;

    public CardiogramAtlas(Context context, Lead[] leads) {
        this.context = context.getApplicationContext();
        this.leads = leads;
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        stripScale = 3f * metrics.density;
        legendHalfSize = 6f * metrics.density;
    }

    public boolean isBuilt() {
        return built;
    }

    /**
     * True once the texture is uploaded.
     */
    public boolean isRendered() {
        return textureId != 0;
    }

    /**
     * Lays the atlas out, draws it and uploads it as a texture.
     */
    public void build() {
        String[] names = new String[leads.length];
        for (int i = 0; i < leads.length; i++) {
            names[i] = leads[i].name();
        }
        labelLayout = new LabelRenderer(context, names, LABEL_TEXT_SIZE, LABEL_PADDING);
        Rect labels = labelLayout.getBounds();
        int dotCell = dotCellSize();
        int letterCell = letterCellSize();
        int dotCount = EcgAnnotation.values().length;
        dotTop = labels.height() + 2;
        letterTop = dotTop + dotCell + 2;
        bitmapWidth = Math.max(Math.max(labels.width(), dotCount * dotCell), letterCell);
        bitmapHeight = letterTop + featureLetters.length * letterCell;

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        labelLayout.draw(bitmap);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (EcgAnnotation annotation : EcgAnnotation.values()) {
            paint.setColor(dotColor(annotation));
            float cx = annotation.ordinal() * dotCell + dotCell / 2f;
            float cy = dotTop + dotCell / 2f;
            canvas.drawCircle(cx, cy, dotCell / 2f - 1, paint);
        }
        paint.setColor(Color.BLACK);
        paint.setTextSize(letterCell * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect textBounds = new Rect();
        for (int i = 0; i < featureLetters.length; i++) {
            paint.getTextBounds(featureLetters[i], 0, 1, textBounds);
            float baseline = letterTop + i * letterCell + letterCell / 2f + textBounds.height() / 2f;
            canvas.drawText(featureLetters[i], letterCell / 2f, baseline, paint);
        }

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmap.recycle();
        textureId = textures[0];
        built = true;
    }

    private int dotCellSize() {
        return Math.round(2 * stripScale);
    }

    private int letterCellSize() {
        return Math.round(2 * legendHalfSize);
    }

    private static int dotColor(EcgAnnotation annotation) {
        switch (annotation) {
            case RPEAK_BIG:
            case RPEAK_SMALL:
                return Color.rgb(220, 40, 40);
            case QPEAK_BIG:
            case QPEAK_SMALL:
            case SPEAK_BIG:
            case SPEAK_SMALL:
                return Color.rgb(40, 150, 40);
            case PWAVE_PEAK:
                return Color.rgb(40, 80, 220);
            case TWAVE_PEAK:
                return Color.rgb(230, 140, 20);
            default:
                return Color.GRAY;
        }
    }

    public void bindTexture(int textureUnit) {
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    }

    /**
     * Flipped texture rect of pixels [left, right) x [top, bottom) of the bitmap.
     */
    private RectF toTexture(float left, float top, float right, float bottom) {
        return new RectF(left / bitmapWidth, bottom / bitmapHeight,
                right / bitmapWidth, top / bitmapHeight);
    }

    /**
     * 1: the first dot glyph cell (the others follow to the right, one per annotation ordinal);
     * 2: the first feature letter cell (P; Q, R, S, T follow downwards).
     */
    public RectF getBounds(int row) {
        if (row == 1) {
            int cell = dotCellSize();
            return toTexture(0, dotTop, cell, dotTop + cell);
        }
        int cell = letterCellSize();
        return toTexture(0, letterTop, cell, letterTop + cell);
    }

    /**
     * Radius of a feature dot in pixels.
     */
    public float getStripScale() {
        return stripScale;
    }

    /**
     * Half the size of a feature letter in pixels.
     */
    public float getLegendHalfSize() {
        return legendHalfSize;
    }

    /**
     * Size in pixels of the lead's name button.
     */
    public Vector2 getLeadSize(Lead lead) {
        Rect bounds = labelLayout.getLabelBounds(indexOf(lead));
        return new Vector2(bounds.width(), bounds.height());
    }

    public RectF getLeadRegion(Lead lead) {
        Rect bounds = labelLayout.getLabelBounds(indexOf(lead));
        return toTexture(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    private int indexOf(Lead lead) {
        for (int i = 0; i < leads.length; i++) {
            if (leads[i] == lead) return i;
        }
        return 0;
    }
}
