/*
 * Builds and fills the card views that show NotificationRecord items in a leanback row.
 * onCreateViewHolder reads the default and selected colors into static fields shared by every
 * instance, then builds a CustomCardView that repaints itself through applySelectionColor whenever
 * its selection changes. onBindViewHolder sets the card's sizes, texts and image from one record,
 * and onUnbindViewHolder clears the images before the view is recycled.
 */
package de.zenrotec.smarttv.leanback;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.zenrotec.firenotifications.google.R;
import de.zenrotec.smarttv.server.model.NotificationRecord;

public final class CardPresenter extends Presenter {

	/**
	 * Written on every onCreateViewHolder call and read by applySelectionColor, so the colors must
	 * be loaded before any card is painted.
	 */
	private static int	 selectedColor;
	private static int	 defaultColor;
	public static int	 defaultWidth			= 320;
	public static int	 defaultHeight			= 176;
	public static int	 defaultSelectedWidth	= 450;

	private final int cardWidth;
	private final int cardHeight;
	private final int cardSelectedWidth;

	private final boolean useShadow;

	private Drawable launcherDrawable;
	private final Activity activity;

	public CardPresenter(Activity activity) {
		this(activity, defaultWidth, defaultHeight, defaultSelectedWidth, false);
	}

	private CardPresenter(final Activity activity, final int width, final int height, final int selectedWidth, final boolean useShadow) {
		this.activity = activity;
		cardWidth = width;
		cardHeight = height;
		cardSelectedWidth = selectedWidth;
		this.useShadow = false;
	}

	@Override
	public Presenter.ViewHolder onCreateViewHolder(final ViewGroup parent) {
		// These loads come before the first applySelectionColor call below, which would otherwise
		// paint with the int default 0.
		defaultColor = parent.getResources().getColor(R.color.default_background);
		selectedColor = parent.getResources().getColor(R.color.selected_background);

		launcherDrawable = parent.getResources().getDrawable(R.drawable.ic_launcher);

		final CustomCardView cardView = new CustomCardView(parent.getContext()) {
			@Override
			public void setSelected(final boolean selected) {
				// The background is repainted before the superclass records the new state, so the
				// selected color shows as soon as focus moves.
				applySelectionColor(this, selected);
				super.setSelected(selected);
			}
		};
		cardView.setFocusable(true);
		cardView.setFocusableInTouchMode(true);
		applySelectionColor(cardView, false);

		return new Presenter.ViewHolder(cardView);
	}

	private static void applySelectionColor(final CustomCardView view, final boolean selected) {
		final int color = selected ? selectedColor : defaultColor;
		view.setBackgroundColor(color);
		// The info area is painted in the same color as the card, so the layout must hold a child
		// with this id.
		view.findViewById(R.id.info_field).setBackgroundColor(color);
	}

	@Override
	public void onBindViewHolder(final Presenter.ViewHolder viewHolder, final Object item) {

		final NotificationRecord notification = (NotificationRecord) item;
		final CustomCardView cardView = (CustomCardView) viewHolder.view;

		cardView.setWidth(cardWidth);
		cardView.setWidthSelected(cardSelectedWidth);
		cardView.setHeight(cardHeight);

		cardView.setMainImageSize(cardWidth, cardHeight);

		cardView.setTitleText(notification.getSubtitle());
		cardView.setContentText(notification.getText(false));

		// This second call replaces the size set above, so the image ends up at the static
		// defaults (320 by 176 unless they were changed), not at cardWidth by cardHeight.
		cardView.setMainImageSize(defaultWidth, defaultHeight);

		cardView.setMainImage(activity.getResources().getDrawable(R.drawable.banner));
		cardView.setMainImageScaleType(ImageView.ScaleType.CENTER);

		// The record's own image is used first, then its icon, else no image at all, and each
		// branch replaces the banner set above.
		if (notification.getImage() != null)
			cardView.setMainImage(new BitmapDrawable(notification.getImage()));
		else if (notification.icon != null)
			cardView.setMainImage(new BitmapDrawable(notification.icon));
		else
			cardView.setMainImage(null);

	}

	@Override
	public void onUnbindViewHolder(final Presenter.ViewHolder viewHolder) {
		final CustomCardView cardView = (CustomCardView) viewHolder.view;

		// Dropping both drawables lets a recycled card hold no bitmap from its previous record.
		cardView.setBadgeImage(null);
		cardView.setMainImage(null);
	}
}
