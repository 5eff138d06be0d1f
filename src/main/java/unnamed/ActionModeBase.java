/*
 * Abstract base for an action mode: subclasses supply its title, subtitle, custom view and menu,
 * and implement finish and invalidate.
 */
package unnamed;

import android.view.MenuInflater;
import android.view.View;
import androidx.appcompat.view.menu.MenuBuilder;

/**
 * A ActionMode represents a UI mode for a set of alternative user interactions.
 */
public abstract class ActionModeBase {

    /**
     * Opaque object a caller can attach to the mode; this class neither reads nor writes it.
     */
    public Object tag;

    /**
     * Plain flag with no logic here; subclasses or callers set and read it.
     */
    public boolean active;

    public abstract void finish();

    public abstract View getCustomView();

    public abstract MenuBuilder getMenu();

    public abstract MenuInflater getMenuInflater();

    public abstract CharSequence getTitle();

    public abstract CharSequence getSubtitle();

    public abstract boolean isTitleOptional();

    public abstract void invalidate();

    public abstract void setCustomView(View view);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setSubtitleRes(int resId);

    public abstract void setTitleOptional(boolean titleOptional);

    public abstract void setTitle(CharSequence title);

    public abstract void setTitleRes(int resId);
}
