package com.welvelia.shades.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.welvelia.mns.R;
import com.welvelia.shades.ResourceStyleables;

public class NumberPickerPreferenceCompat extends DialogPreference {

    private int value = 0;
    private int minValue = 0;
    private int maxValue = 0;
    private String suffix = null;

    public NumberPickerPreferenceCompat(Context context) {
        super(context);
        readAttributes(context,null,0,0);
    }

    public NumberPickerPreferenceCompat(Context context, AttributeSet attrs) {
        super(context,attrs);
        readAttributes(context,attrs,0,0);
    }

    public NumberPickerPreferenceCompat(Context context, AttributeSet attrs,
                                        int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        readAttributes(context,attrs,defStyleAttr,0);
    }

    public NumberPickerPreferenceCompat(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
        super(context,attrs,defStyleAttr,defStyleRes);
        readAttributes(context,attrs,defStyleAttr,defStyleRes);
    }

    private void readAttributes(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes){
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceStyleables.nppc_NumberPickerPreferenceCompat,defStyleAttr,defStyleRes);
        // Attributes missing from XML keep the field defaults, so both bounds stay 0 unless set,
        // and suffix is null when absent.
        maxValue = ta.getInt(1, maxValue);
        minValue = ta.getInt(0, minValue);
        suffix = ta.getString(2);
        ta.recycle();
        setDialogLayoutResource(R.layout.nppc_preference_dialog_number_picker);
    }

    @Override
    public void setWidgetLayoutResource(int i) {
        super.setWidgetLayoutResource(i);
        notifyChanged();
    }

    public int getMinValue(){
        return minValue;
    }

    public int getMaxValue(){
        return maxValue;
    }

    public String getSuffix(){
        return suffix;
    }

    public int getValue() {
        return value;
    }

    /**
     * fetch the value to store as default value in xml android:defaultValue
     * @param a - Typed Array
     * @param index - Index to fetch
     * @return - Value to set as default
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An android:defaultValue that is absent resolves to 0.
        return a.getInt(index,0);
    }

    public void setValue(final int value) {
        // shouldDisableDependents is sampled before and after storing so that dependents are
        // notified only when its result actually changes, not on every set.
        final boolean wasBlocking = shouldDisableDependents();
        this.value = value;
        persistInt(this.value);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }

    }

    /**
     * Set the state of the number picker on orientation changes (usually)
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Check whether we saved the state in onSaveInstanceState
        if (state == null || !state.getClass().equals(NumberPickerPreferenceCompat.SavedState.class)) {
            // Didn't save the state, so call superclass
            super.onRestoreInstanceState(state);
            return;
        }

        // Cast state to SavedState and pass its super state to superclass
        NumberPickerPreferenceCompat.SavedState myState = (NumberPickerPreferenceCompat.SavedState) state;
        // The superclass gets back only the state it produced, never the wrapper.
        super.onRestoreInstanceState(myState.getSuperState());

        // Set this controls value
        setValue(myState.value);
    }

    /**
     * Save the state of the number picker on orientation changes (usually)
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = getValue();

        return myState;
    }

    /**
     * Set the value of the picker.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoreValue is false, defaultValue must be a non-null Integer, because it is
        // unboxed here.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    /**
     * Holds the picker value across recreation when the preference is not persisted.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int value;

        public SavedState(Parcel source) {
            super(source);
            // Must read in the same order writeToParcel writes: super state first, then the int.
            value = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
