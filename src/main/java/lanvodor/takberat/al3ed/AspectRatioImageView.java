/*
 * Resizes an ImageView so its drawable keeps its intrinsic aspect ratio along the dimensions
 * enabled by the aspectAdjust attribute. The constructor reads the flags, an optional ancestor id
 * and two ratios from the styled attributes once. onMeasure then takes the content space left
 * after padding and may cap it by a fraction of the nearest ancestor with that id. It then passes
 * rewritten measure specs to ImageView.onMeasure. Without a drawable, or when the intrinsic
 * dimension it needs is not positive, the incoming specs are passed on unchanged.
 */
package lanvodor.takberat.al3ed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  /**
   * When both flags are set, onMeasure fits the drawable inside both limits. With only one, that
   * dimension takes the available size and the other is derived from the intrinsic ratio.
   */
  private final boolean adjustHeight;
  private final boolean adjustWidth;
  /**
   * Fractions of the ancestor's size used as caps. They are read as floats, stored as doubles and
   * default to 1.0.
   */
  private final double heightRatio;
  private final int parentId;
  private final double widthRatio;

  /**
   * Two-argument form used by layout inflation; it delegates with no default style attribute.
   */
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // defStyle is passed as the default style attribute. The TypedArray must be recycled, which
    // happens only after every attribute has been read.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The flags of aspectAdjust select which dimensions follow the drawable's aspect ratio
    int widthFlags = typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);
    // Both values come from aspectAdjust. Width tests bit 0x1 and height tests bit 0x2, so one
    // integer can enable either dimension or both.
    int heightFlags = typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);
    boolean widthFlagSet = false;
    // Example: aspectAdjust 3 sets both flags, 1 sets only width and 2 sets only height, because 2
    // & 0x1 is 0.
    if ((widthFlags & 0x1) == 1) {
      widthFlagSet = true;
    }
    this.adjustWidth = widthFlagSet;
    boolean heightFlagSet = false;
    if ((heightFlags & 0x2) == 2) {
      heightFlagSet = true;
    }
    this.adjustHeight = heightFlagSet;
    // NO_ID means no ancestor cap. Ratios left at the 1.0 default also switch the cap off.
    this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
    this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
    this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    View.MeasureSpec.getMode(widthMeasureSpec);
    View.MeasureSpec.getMode(heightMeasureSpec);
    View.MeasureSpec.getSize(widthMeasureSpec);
    View.MeasureSpec.getSize(heightMeasureSpec);
    // Padding is removed so that ratios apply to the content area only. Each branch adds it back
    // when it builds a spec.
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Doubles keep fractions in the later divisions. The value goes negative when padding exceeds
    // the spec size.
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Cap the available size by a ratio of the ancestor with the configured id
    if ((this.parentId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      ViewParent viewParent = getParent();
      // Walks upward and stops at the first ancestor whose id matches, or at the first parent that
      // is not a View. Only that nearest match is used, because of the break.
      while (viewParent instanceof View)
      {
        View view = (View)viewParent;
        if (view.getId() == this.parentId)
        {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT are
            // negative, so the last measured width is used instead. Example: width 400, ratio 0.5
            // and padding 20 give a cap of 180.
            double maxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.widthRatio
                - horizontalPadding;
            double maxHeight;
            if (layoutParams.height > 0) {
              maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
            } else {
              maxHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
            }
            // A cap of zero or less is ignored, as when the ancestor has not been measured yet. A
            // cap only ever shrinks the available size, never enlarges it.
            if ((maxWidth > 0.0D) && (availableWidth > maxWidth)) {
              availableWidth = maxWidth;
            }
            if ((maxHeight > 0.0D) && (availableHeight > maxHeight)) {
              availableHeight = maxHeight;
            }
          }
          break;
        }
        viewParent = view.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable == null)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    if ((this.adjustWidth) && (this.adjustHeight))
    {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
      {
        // The smaller factor makes the drawable fit both limits. Example: a 200×100 drawable in a
        // 300×300 box gives min(1.5, 3.0) = 1.5, so the content is 300×150.
        double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
        // Adding 0.5 rounds to the nearest pixel.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
        return;
      }
      // Drawables without a size, such as a color drawable reporting -1, fall back to normal
      // measuring.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    if (this.adjustWidth)
    {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      if (intrinsicWidth > 0.0D)
      {
        // Height = width × intrinsic height / intrinsic width, for example 300 × 100 / 200 = 150,
        // plus padding. The width spec keeps its mode and takes the capped width.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)availableWidth + horizontalPadding, View.MeasureSpec.getMode(widthMeasureSpec)), View.MeasureSpec.makeMeasureSpec((int)(0.5D + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, View.MeasureSpec.EXACTLY));
        return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    if (this.adjustHeight)
    {
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if (intrinsicHeight > 0.0D)
      {
        // Mirror of the width case. A 200×100 drawable with a 150 pixel height gets a width of 300
        // plus padding, and the height spec keeps its mode.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)availableHeight + verticalPadding, View.MeasureSpec.getMode(heightMeasureSpec)));
        return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    // Neither flag set: plain ImageView measuring, with the ancestor cap unused.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
