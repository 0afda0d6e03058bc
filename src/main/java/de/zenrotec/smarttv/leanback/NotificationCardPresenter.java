/*
 * Builds the cards shown in a Leanback row. onCreateViewHolder loads the card colors from
 * resources into static fields and creates a focusable CustomCardView that recolors itself
 * whenever its selection changes. onBindViewHolder sizes each card and fills it from a MenuItem,
 * and onUnbindViewHolder drops the image references. The static colors are shared by every
 * instance of this presenter and hold 0 until the first view holder is created, so a card colored
 * before then gets 0.
 */
package de.zenrotec.smarttv.leanback;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

import de.zenrotec.firenotifications.google.R;

import java.text.SimpleDateFormat;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand. It contains a
 * CustomCardView.
 */
public final class NotificationCardPresenter extends Presenter {
    private final Activity activity;
    private final int width;
    private final int height;
    private final int selectedWidth;
    private Drawable badgeDrawable;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * These are static, so each onCreateViewHolder call overwrites the values used by every
     * instance of this presenter.
     */
    private static int selectedColor = 0;
    private static int contentColor = 0;
    private static int backgroundColor = 0;

    /**
     * These are public and mutable, but the public constructor reads them only when it runs, so a
     * later change affects only presenters built afterwards.
     */
    public static int defaultWidth = 250;
    public static int defaultHeight = 176;


    /**
     * The default width is passed as both the normal and the selected width, so a selected card
     * keeps the same width.
     */
    public NotificationCardPresenter(Activity activity) {
        this(activity, defaultWidth, defaultHeight, defaultWidth);
    }

    private NotificationCardPresenter(Activity activity, int width, int height, int selectedWidth) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.selectedWidth = selectedWidth;
    }

    /**
     * A selected card gets selectedColor and any other card gets backgroundColor, while the
     * info_field child always gets contentColor. Any exception is swallowed, such as the one from
     * a layout without info_field, so a selection change never fails here.
     */
    private static void applyBackground(CustomCardView cardView, boolean selected) {
        try {
            cardView.setBackgroundColor(selected ? selectedColor : backgroundColor);
            cardView.findViewById(R.id.info_field).setBackgroundColor(contentColor);

        } catch (Exception e) {

        }

    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {

        // The colors are reloaded for every new view holder, so the static fields follow the
        // current resources.
        backgroundColor = parent.getResources().getColor(R.color.colorCardViewBackground);
        selectedColor = parent.getResources().getColor(R.color.selected_background);
        contentColor = parent.getResources().getColor(R.color.colorCardViewContent);
        badgeDrawable = parent.getResources().getDrawable(R.drawable.ic_launcher);

        // The override recolors the card before delegating to the superclass, so the background
        // follows selection without a separate listener.
        CustomCardView cardView = new CustomCardView(parent.getContext()) {

            @Override
            public void setSelected(boolean selected) {
                applyBackground(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // A new card gets its unselected colors before any selection change has happened.
        applyBackground(cardView, false);
        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        CustomCardView cardView = (CustomCardView) viewHolder.view;

        // Sizes are applied on every bind rather than at creation, so they hold for reused cards
        // as well.
        cardView.setWidth(width);
        cardView.setWidthSelected(selectedWidth);
        cardView.setHeight(height);
        cardView.setMainImageSize(width, height);
        // An item of any other type only resizes the card, which keeps the text and image it last
        // showed.
        if (item instanceof MenuItem) {
            MenuItem menuItem = (MenuItem)item;
            cardView.setTitleText(menuItem.title);
            cardView.setContentText(menuItem.contentText);
            cardView.setContentText(menuItem.subtitle);

            cardView.setMainImage(menuItem.image);
            cardView.setSettingCardBottomStyle(true);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        CustomCardView cardView = (CustomCardView) viewHolder.view;

        // Remove references to images so that the garbage collector can free up memory
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
