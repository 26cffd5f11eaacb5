/*
 * Stores four numbers as one preference value, a single string of four parts joined by semicolons.
 * onBindViewHolder finds the four EditText fields, fills them from the stored string, limits them
 * to numeric input and attaches one shared TextWatcher. Any edit in any field calls the
 * preference's change listener with a null new value, so the listener has to call getValue to read
 * the current numbers. getValue and setValue both work through the bound fields, so getValue needs
 * a bind to have happened first, while setValue before a bind only stores the string for the next
 * bind.
 */
package com.beldenor.airllen.preference;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.beldenor.airllen.R;

public class MemPreference extends Preference {

    /**
     * Holds the default value until the first bind. getValue later overwrites it with the rebuilt
     * string.
     */
    private String mValue = "0;0;0;0";//格式-四个以;分隔的数值

    private EditText mTxtVal1 = null;
    private EditText mTxtVal2 = null;
    private EditText mTxtVal3 = null;
    private EditText mTxtVal4 = null;

    /**
     * Stays null until the first edit, then caches the listener set on this preference.
     */
    private OnPreferenceChangeListener mListener = null;//记录变更

    public MemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getValue() {
        // The value is rebuilt from the fields on every call, and an empty field becomes 0. For
        // example, fields "12", "", "3", "" give "12;0;3;0".
        mValue = "";
        if (mTxtVal1.getText().toString().equals("")) {
            mValue += "0;";
        } else {
            mValue += mTxtVal1.getText().toString() + ";";
        }
        if (mTxtVal2.getText().toString().equals("")) {
            mValue += "0;";
        } else {
            mValue += mTxtVal2.getText().toString() + ";";
        }
        if (mTxtVal3.getText().toString().equals("")) {
            mValue += "0;";
        } else {
            mValue += mTxtVal3.getText().toString() + ";";
        }
        if (mTxtVal4.getText().toString().equals("")) {
            mValue += "0";
        } else {
            mValue += mTxtVal4.getText().toString();
        }
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;

        if (value != null) {
            // split drops trailing empty parts, so "1;2;3;" gives three parts and leaves the
            // fields unchanged, while mValue still keeps the new string. "1;;3;4" gives four parts
            // and puts an empty second field on screen.
            if (value.split(";").length == 4) {
                if (mTxtVal1 != null && mTxtVal1 instanceof EditText) {
                    if (mTxtVal2 != null && mTxtVal2 instanceof EditText) {
                        if (mTxtVal3 != null && mTxtVal3 instanceof EditText) {
                            if (mTxtVal4 != null && mTxtVal4 instanceof EditText) {
                                String[] val = mValue.split(";");
                                mTxtVal1.setText(val[0]);
                                mTxtVal2.setText(val[1]);
                                mTxtVal3.setText(val[2]);
                                mTxtVal4.setText(val[3]);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mTxtVal1 = (EditText) holder.findViewById(R.id.txt_val1);
        mTxtVal2 = (EditText) holder.findViewById(R.id.txt_val2);
        mTxtVal3 = (EditText) holder.findViewById(R.id.txt_val3);
        mTxtVal4 = (EditText) holder.findViewById(R.id.txt_val4);

        // Same four-part rule as setValue. Any other shape leaves the fields as the layout
        // inflated them.
        String[] val = mValue.split(";");
        if (val.length == 4) {
            mTxtVal1.setText(val[0]);
            mTxtVal2.setText(val[1]);
            mTxtVal3.setText(val[2]);
            mTxtVal4.setText(val[3]);
        }

        // The fields are filled before the watcher is attached, so loading the stored value on
        // this bind does not fire the change listener.
        mTxtVal1.addTextChangedListener(mTextWatcher);
        mTxtVal1.setInputType(InputType.TYPE_CLASS_NUMBER);
        mTxtVal2.addTextChangedListener(mTextWatcher);
        mTxtVal2.setInputType(InputType.TYPE_CLASS_NUMBER);
        mTxtVal3.addTextChangedListener(mTextWatcher);
        mTxtVal3.setInputType(InputType.TYPE_CLASS_NUMBER);
        mTxtVal4.addTextChangedListener(mTextWatcher);
        mTxtVal4.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The listener is looked up lazily because it is set on the preference after
            // construction.
            if (mListener == null) {
                mListener = getOnPreferenceChangeListener();
            }
            // A null new value is passed on purpose, so the receiver must read the value back
            // through getValue.
            mListener.onPreferenceChange(MemPreference.this, null);
        }
    };

}
