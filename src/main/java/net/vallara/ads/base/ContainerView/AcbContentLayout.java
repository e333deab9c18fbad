/*
 * Holds a native-ad layout resource id plus the view ids to look up inside that layout once it is
 * inflated. The layout id is fixed at construction, and every part id is optional and set through
 * chained setters. For example, new AcbContentLayout(layout).setTitleId(title).setIconId(icon)
 * makes the getters return those two ids and 0 for every other part.
 */
package net.vallara.ads.base.ContainerView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

/**
 * Describes a native-ad content layout: the layout and the ids of its parts. Setters return this
 * so they can be chained. Any id never set stays 0, so no view is found for it.
 */
public class AcbContentLayout {
    /**
     * Final, so the layout cannot change after construction; the part ids below can be set again
     * at any time, and the last call wins.
     */
    private final int layoutId;
    /**
     * Each id field starts at 0, which means that part is absent from this layout.
     */
    private int titleId;
    private int descriptionId;
    private int actionId;
    private int choiceId;
    private int iconId;
    private int primaryId;
    private int dislikeId;

    public AcbContentLayout(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public AcbContentLayout setTitleId(@IdRes int titleId) {
        this.titleId = titleId;
        return this;
    }

    public int getTitleId() {
        return titleId;
    }

    public AcbContentLayout setDescriptionId(@IdRes int descriptionId) {
        this.descriptionId = descriptionId;
        return this;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public AcbContentLayout setActionId(@IdRes int actionId) {
        this.actionId = actionId;
        return this;
    }

    public int getActionId() {
        return actionId;
    }

    public AcbContentLayout setChoiceId(@IdRes int choiceId) {
        this.choiceId = choiceId;
        return this;
    }

    public int getChoiceId() {
        return choiceId;
    }

    public AcbContentLayout setIconId(@IdRes int iconId) {
        this.iconId = iconId;
        return this;
    }

    public int getIconId() {
        return iconId;
    }

    public AcbContentLayout setPrimaryId(@IdRes int primaryId) {
        this.primaryId = primaryId;
        return this;
    }

    public int getPrimaryId() {
        return primaryId;
    }

    public AcbContentLayout setDislikeId(@IdRes int dislikeId) {
        this.dislikeId = dislikeId;
        return this;
    }

    public int getDislikeId() {
        return dislikeId;
    }
}
