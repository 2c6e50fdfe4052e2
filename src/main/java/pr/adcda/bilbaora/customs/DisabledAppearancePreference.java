package pr.adcda.bilbaora.customs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preference that looks disabled and ignores clicks
 * unless it is marked as 'active'.
 *
 */
public class DisabledAppearancePreference extends Preference {
    protected boolean active = false;
    
    public DisabledAppearancePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
    
    /**
     * Enables the bound views only when the preference is enabled and active.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Child views stay disabled whenever the preference is disabled or inactive, even though
        // the preference itself may still be enabled.
        setChildrenEnabled(view, isEnabled() && active);
    }

    /**
     * Sets children enabled state recursively.
     *
     * @param view       View or ViewGroup
     * @param enabled Whether view lost or got enabled back again.
     */
    private void setChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for(int i = 0; i < parent.getChildCount(); i++) {
                // Recursion reaches nested layouts, so every descendant matches the same state.
                setChildrenEnabled(parent.getChildAt(i), enabled);
            }
        }
    }

	public final boolean isAppearanceEnabled() {
		return active;
	}

	public final void setAppearanceEnabled(boolean active) {
		this.active = active;
		// notifyChanged rebinds the view so the new appearance shows at once.
		notifyChanged();
	}
	
	@Override
	public void onClick() {
		// Clicks while inactive are swallowed, so no click listener or intent runs.
		if( active )
			super.onClick();
		else
			return;
	}
}
