/*
 * Builds a focusable leanback card from the image card layout and uses the lbImageCardView type
 * flags to decide whether the info area is kept and which side of the badge the title sits on. The
 * setters for the main image, badge, title, content and info area background write straight into
 * the inflated child views, and they do nothing when a view is absent. The main image fades in
 * through animateMainImageIn, and the attached flag decides whether the fade starts at once or in
 * onAttachedToWindow. Selection resizes the main image from width, widthSelected and height, so
 * callers must set those values first.
 */
package de.zenrotec.smarttv.leanback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zenrotec.firenotifications.google.R;

/** Leanback card view that shows a main image next to some info (title, content, badge). */
public class CustomCardView extends BaseCardView {

	private TextView titleView;
	private TextView contentView;
	private View channelFieldLayout;
	private ViewGroup infoAreaView;
	private ImageView badgeView;
	private ImageView mainImageView;
	/**
	 * True between onAttachedToWindow and onDetachedFromWindow, and decides whether a fade can
	 * start immediately.
	 */
	private boolean attached;

	/**
	 * Main image sizes used by setSelected. They stay 0 until the setters are called, so a
	 * selection change before that gives the image a size of 0 by 0.
	 */
	private int width;
	private int height;
	private int widthSelected;

	private boolean settingCardBottomStyle;

	public CustomCardView(Context context) {
		this(context, null);
	}

	public CustomCardView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.imageCardViewStyle);
	}

	public CustomCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setFocusable(true);
		setFocusableInTouchMode(true);
		LayoutInflater.from(getContext()).inflate(R.layout.image_card_view, this);

		// Falls back to the leanback ImageCardView style, and to image-only when no card type is
		// given. The array is recycled at the end of the constructor.
		TypedArray cardAttrs = getContext().obtainStyledAttributes(attrs, androidx.leanback.R.styleable.lbImageCardView, defStyleAttr, R.style.Widget_Leanback_ImageCardView);
		int cardType = cardAttrs.getInt(androidx.leanback.R.styleable.lbImageCardView_lbImageCardViewType, ImageCardView.CARD_TYPE_FLAG_IMAGE_ONLY);

		titleView = (TextView) findViewById(R.id.textViewTitle);
		contentView = (TextView) findViewById(R.id.textViewContent);
		channelFieldLayout = findViewById(R.id.channelfieldlayout);

		badgeView = (ImageView) findViewById(R.id.extra_badge);

		// Image-only holds only when the type equals that flag exactly, so any title, content or
		// icon flag keeps the info area.
		boolean hasImageOnly = cardType == ImageCardView.CARD_TYPE_FLAG_IMAGE_ONLY;
		boolean hasTitle = (cardType & ImageCardView.CARD_TYPE_FLAG_TITLE) == ImageCardView.CARD_TYPE_FLAG_TITLE;
		boolean hasContent = (cardType & ImageCardView.CARD_TYPE_FLAG_CONTENT) == ImageCardView.CARD_TYPE_FLAG_CONTENT;

		boolean hasIconRight = (cardType & ImageCardView.CARD_TYPE_FLAG_ICON_RIGHT) == ImageCardView.CARD_TYPE_FLAG_ICON_RIGHT;
		boolean iconLeftFlag = (cardType & ImageCardView.CARD_TYPE_FLAG_ICON_LEFT) == ImageCardView.CARD_TYPE_FLAG_ICON_LEFT;
		// Title goes after the badge only when the left icon flag is set without the right one
		boolean hasIconLeft = !hasIconRight && iconLeftFlag;

		mainImageView = (ImageView) findViewById(R.id.main_image);
		// INVISIBLE rather than GONE keeps the image's layout space while no drawable is loaded.
		if (mainImageView.getDrawable() == null) {
			mainImageView.setVisibility(View.INVISIBLE);
		}

		infoAreaView = (ViewGroup) findViewById(R.id.info_field);

		if (hasImageOnly) {
			removeView(infoAreaView);
		} else {
			// Only a title-only card anchors its title beside the badge. A type with both the
			// title and content flags leaves the title's layout params untouched.
			if (hasTitle && !hasContent && null != badgeView) {
				final RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams) titleView.getLayoutParams();

				if (hasIconLeft) {
					layoutParams.addRule(RelativeLayout.END_OF, badgeView.getId());
				} else {
					layoutParams.addRule(RelativeLayout.START_OF, badgeView.getId());
				}
				titleView.setLayoutParams(layoutParams);
			}

			Drawable drawable = cardAttrs.getDrawable(androidx.leanback.R.styleable.lbImageCardView_infoAreaBackground);
			if (drawable != null) {
				setInfoAreaBackground(drawable);
			}

			// A badge without a drawable uses GONE, so it takes no room until setBadgeImage
			// supplies one.
			if (null != badgeView && null == badgeView.getDrawable()) {
				badgeView.setVisibility(View.GONE);
			}
		}


		cardAttrs.recycle();
	}

	public final ImageView getMainImageView() {
		return mainImageView;
	}

	public void setMainImageAdjustViewBounds(boolean adjustViewBounds) {
		if (mainImageView != null) {
			mainImageView.setAdjustViewBounds(adjustViewBounds);
		}
	}

	/**
	 * Unlike the setters that check for null, this one requires mainImageView to exist and to
	 * already have layout params.
	 */
	public final void setMainImageSize(int width, int height) {
		ViewGroup.LayoutParams lp = mainImageView.getLayoutParams();
		lp.width = width;
		lp.height = height;
		mainImageView.setLayoutParams(lp);
	}
	
	/**
	 * Returning false lets the framework apply alpha to this view without drawing it into an
	 * offscreen buffer first.
	 */
	@Override
	public boolean hasOverlappingRendering() {
	    return false;
	}
	
	public Drawable getMainImage() {
		if (mainImageView == null) {
			return null;
		}
		return mainImageView.getDrawable();
	}

	public Drawable getInfoAreaBackground() {
		if (infoAreaView != null) {
			return infoAreaView.getBackground();
		}

		return null;
	}

	public void setInfoAreaBackground(Drawable drawable) {
		if (infoAreaView != null) {
			infoAreaView.setBackground(drawable);
		}

	}

	public void setInfoAreaBackgroundColor(int color) {

		if (infoAreaView != null) {
			infoAreaView.setBackgroundColor(color);
		}

	}

	public void setTitleText(CharSequence text) {
		if (titleView == null) {
			return;
		}
		titleView.setText(text);
	}

	public CharSequence getTitleText() {
		if (titleView == null) {
			return null;
		}
		return titleView.getText();
	}

	public void setContentText(CharSequence text) {
		if (contentView == null) {
			return;
		}
		contentView.setText(text);
	}

	public CharSequence getContentText() {
		if (contentView == null) {
			return null;
		}
		return contentView.getText();
	}

	public void setBadgeImage(Drawable image) {
		if (badgeView == null) {
			return;
		}
		badgeView.setImageDrawable(image);

		// Visibility follows the drawable: a null image collapses the badge, which is the same
		// rule the constructor applies.
		if (null != image) {
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	public Drawable getBadgeImage() {
		if (badgeView == null) {
			return null;
		}
		return badgeView.getDrawable();
	}

	/**
	 * Alpha is always reset to 0 first. When the view is not attached, the fade is left to
	 * onAttachedToWindow, which starts it once it sees alpha 0.
	 */
	private void animateMainImageIn() {
		mainImageView.setAlpha(0f);
		if (attached) {
			mainImageView
			.animate()
			.alpha(1f)
			.setDuration(
					mainImageView.getResources().getInteger(
							android.R.integer.config_shortAnimTime));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		if (mainImageView.getAlpha() == 0) {
			animateMainImageIn();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		attached = false;
		// Cancelling the fade and restoring full alpha means a view that is attached again shows
		// its image at once, instead of staying transparent or fading a second time.
		mainImageView.animate().cancel();
		mainImageView.setAlpha(1f);
		super.onDetachedFromWindow();
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Example: with width 200, widthSelected 300 and height 150, selecting the card gives a
		// 300 by 150 image and deselecting it returns the image to 200 by 150.
		setMainImageSize(selected ? widthSelected : width, height);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidthSelected(int widthSelected) {
		this.widthSelected = widthSelected;
	}

	public void setMainImageScaleType(ImageView.ScaleType scaleType) {
		if (mainImageView != null) {
			mainImageView.setScaleType(scaleType);
		}
	}

	public void setSettingCardBottomStyle(boolean settingCardBottomStyle) {
		this.settingCardBottomStyle = settingCardBottomStyle;
	}

	public void setMainImage(Drawable drawable) {
		if (mainImageView != null) {
			mainImageView.setImageDrawable(drawable);
			if (drawable == null) {
				// Clearing the image stops any running fade and restores alpha, so a later
				// drawable starts its fade from a known state. The view is hidden but keeps its
				// space.
				mainImageView.animate().cancel();
				mainImageView.setAlpha(1f);
				mainImageView.setVisibility(View.INVISIBLE);
			} else {
				mainImageView.setVisibility(View.VISIBLE);
				animateMainImageIn();
			}
		}
	}
}
