/*
 * Draws one glyph from a GlyphRasterizer's repository in place of a text range, sized to the
 * surrounding line. getSize reads a height and a width from the glyph metadata, scales them to the
 * paint's line height and stores the width. draw uses that width for the background fill, so
 * getSize has to run before draw. Drawing merges the range's other character styles into a reused
 * TextPaint and swaps in the repository typeface for the glyph only.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ReplacementSpan;

public final class FontGlyphSpan extends ReplacementSpan {
  /**
   * Created on first need and reused by later draw calls when other styles cover the range.
   */
  public TextPaint cachedPaint;
  public final Paint.FontMetricsInt fontMetrics;
  public final GlyphRasterizer rasterizer;
  public float scale = 1.0F;
  /**
   * Stays -1 until getSize has run; draw reads it as the width of the background fill.
   */
  public short glyphWidth = -1;

  public FontGlyphSpan(GlyphRasterizer rasterizer) {
    this.fontMetrics = new Paint.FontMetricsInt();
    NullChecks.checkNotNull("rasterizer cannot be null", rasterizer);
    this.rasterizer = rasterizer;
  }

  @Override
  public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    TextPaint workPaint = null;
    boolean isTextPaint;
    if (text instanceof Spanned) {
      Spanned sp = (Spanned)text;
      CharacterStyle[] spans = (CharacterStyle[])sp.getSpans(start, end, CharacterStyle.class);
      // Only styles other than this span need applying; when this span is the sole one, the
      // incoming paint is used as it is.
      if (spans.length != 0 && (spans.length != 1 || spans[0] != this)) {
        if (cachedPaint == null) {
          cachedPaint = new TextPaint();
        }
        TextPaint spanPaint = cachedPaint;
        // Each draw starts from the caller's paint, so styles applied by an earlier call do not
        // carry over.
        spanPaint.set(paint);
        CharacterStyle[] styles = spans;
        int count = spans.length;

        for(int index = 0; index < count; ++index) {
          CharacterStyle style = styles[index];
          style.updateDrawState(spanPaint);
        }

        workPaint = spanPaint;
      } else {
        isTextPaint = paint instanceof TextPaint;
        if (isTextPaint) {
          workPaint = (TextPaint)paint;
        }
      }
    } else {
      isTextPaint = paint instanceof TextPaint;
      if (isTextPaint) {
        workPaint = (TextPaint)paint;
      }
    }

    // A background colour set by a style is filled here over glyphWidth. Colour and style are
    // restored afterwards because workPaint can be the caller's own paint.
    if (workPaint != null && workPaint.bgColor != 0) {
      float right = x + (float)this.glyphWidth;
      int defaultColor = workPaint.getColor();
      Paint.Style defaultStyle = workPaint.getStyle();
      workPaint.setColor(workPaint.bgColor);
      workPaint.setStyle(Paint.Style.FILL);
      canvas.drawRect(x, (float)top, right, (float)bottom, workPaint);
      workPaint.setStyle(defaultStyle);
      workPaint.setColor(defaultColor);
    }

    GlyphRegistry.get().getClass();
    Paint drawPaint = paint;
    if (workPaint != null) {
      drawPaint = workPaint;
    }

    GlyphRasterizer glyph = this.rasterizer;
    GlyphRepository repository = glyph.repository;
    Typeface glyphTypeface = (Typeface) repository.typeface;
    // The previous typeface is put back after drawing, so the paint is left as it was found.
    Typeface oldTypeface = drawPaint.getTypeface();
    drawPaint.setTypeface(glyphTypeface);
    // Each glyph occupies two chars in the repository's char array.
    canvas.drawText((char[]) repository.glyphChars, glyph.index << 1, 2, x, (float)y, drawPaint);
    drawPaint.setTypeface(oldTypeface);
  }

  @Override
  public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fmi) {
    Paint.FontMetricsInt fm = this.fontMetrics;
    paint.getFontMetricsInt(this.fontMetrics);
    // Example: ascent -28 and descent 7 give a line height of 35. A stored height of 70 gives a
    // scale of 0.5, and a stored width of 80 then yields a glyphWidth of 40.
    float lineHeight = (float)Math.abs(fm.descent - fm.ascent) * 1.0F;
    GlyphMetadata heightMetadata = this.rasterizer.getMetadata();
    // fieldOffset returns 0 when the field is absent; in that case the value used is 0.
    int heightOffset = heightMetadata.fieldOffset(14);
    this.scale = lineHeight / (heightOffset != 0 ? heightMetadata.buffer.getShort(heightOffset + heightMetadata.position) : (short) 0);
    // The height is read once more without using the result.
    GlyphMetadata unusedMetadata = this.rasterizer.getMetadata();
    int unusedOffset = unusedMetadata.fieldOffset(14);
    if (unusedOffset != 0) {
      unusedMetadata.buffer.getShort(unusedOffset + unusedMetadata.position);
    }
    GlyphMetadata widthMetadata = this.rasterizer.getMetadata();
    int widthOffset = widthMetadata.fieldOffset(12);
    this.glyphWidth = (short)((int)((widthOffset != 0 ? widthMetadata.buffer.getShort(widthOffset + widthMetadata.position) : (short) 0) * this.scale));
    // Handing back the paint's own metrics leaves the line height unchanged by this span.
    if (fmi != null) {
      fmi.ascent = fm.ascent;
      fmi.descent = fm.descent;
      fmi.top = fm.top;
      fmi.bottom = fm.bottom;
    }

    return this.glyphWidth;
  }
}
