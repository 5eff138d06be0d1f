/*
 * Binds the rows of a dialog's choice list to a RecyclerView. Each row is inflated from the given
 * layout and gets a themed list selector as its background. On bind, the dialog's list type
 * decides how the row's compound button is set up. For the radio type the button is tinted from
 * the builder's colours, and it is checked only on the builder's selected index.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import frontier.sonostube.R;
import androidx.recyclerview.widget.RecyclerView;

public final class RadioAdapter extends RecyclerAdapter {
    public final Dialog2 model;
    public final int itemLayout;
    public Dialog2 selection;

    public RadioAdapter(Dialog2 model, int itemLayout) {
        this.model = model;
        this.itemLayout = itemLayout;
        ListInfo itemsGravity = model.builder.itemsGravity;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        Dialog2 builder = this.model;
        MaterialDialogBuilder materialDialogBuilder = builder.builder;
        // The selector is resolved against the builder's context first and, when that lookup
        // yields nothing, against the dialog's own context.
        Drawable selector = ThemeUtils.resolveDrawable(materialDialogBuilder.context, R.attr.md_list_selector);
        if (selector == null) {
            selector = ThemeUtils.resolveDrawable(builder.getContext(), R.attr.md_list_selector);
        }
        itemView.setBackground(selector);
        return new SonosViewHolder(itemView, this);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        SonosViewHolder viewHolder = (SonosViewHolder)holder;
        CompoundButton compoundButton = viewHolder.controlSwitch;
        Dialog2 dialog = this.model;
        MaterialDialogBuilder materialDialogBuilder = dialog.builder;
        materialDialogBuilder.getClass();
        int itemsColor = materialDialogBuilder.itemsColor;
        viewHolder.itemView.setEnabled(true);
        // StringFormat.ordinal maps the list type to a case number; case 1 is the radio-button
        // row.
        switch (StringFormat.ordinal(dialog.listType)) {
            case 1:
                RadioButton radioButton = (RadioButton) compoundButton;
                boolean isChecked = materialDialogBuilder.selectedIndex == index;
                int accent = materialDialogBuilder.accentColor;
                // The disabled tint depends on the primary text colour: opaque black (-16777216)
                // when that colour is dark, white (-1) otherwise, each passed on with a 0.3f
                // factor.
                int disabledColor = ThemeUtils.getDisabledColor(ThemeUtils.isDark(ThemeUtils.resolve(android.R.attr.textColorPrimary, 0, radioButton.getContext())) ? -16777216 : -1, 0.3f);
                int[] colors = new int[4];
                // The four state sets pair with colors by index. Enabled and unchecked uses
                // colorControlNormal, enabled and checked uses the accent, and both disabled
                // states use the disabled tint.
                int[][] states = {new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}};
                colors[0] = ThemeUtils.resolve(R.attr.colorControlNormal, 0, radioButton.getContext());
                colors[1] = accent;
                colors[2] = disabledColor;
                colors[3] = disabledColor;
                radioButton.setButtonTintList(new ColorStateList(states, colors));
                radioButton.setChecked(isChecked);
                radioButton.setEnabled(true);
                return;
            case 2:
                CheckBox checkBox = (CheckBox) compoundButton;
                throw null;
        }
        throw null;
    }

    @Override
    public final int getItemCount() {
        this.model.builder.getClass();
        return 0;
    }
}
