package lk.appslanka.kanidistribution.utils.event;

import lk.appslanka.kanidistribution.entity.Category;

/**
 * EventBus event, posted sticky, carrying the category that the user picked.
 */
public class CategoryAddedEvent {

    public final Category category;

    public CategoryAddedEvent(Category category) {
        this.category = category;
    }
}
