/*
 * Item component whose expanded state and expanded-only visibility can be set.
 */
package unnamed;

public interface ExpandableItem extends ItemComponent {
    void setExpanded(boolean z);

    void setOnlyShowWhenExpanded(boolean z);
}
