/*
 * Places a native text field over the container at JSON-given bounds and reports its edits, focus
 * changes and return-key presses to the NativeOverlayManager under the field's tag. The
 * constructor reads every setting from the JSON, builds and adds the EditText, then wires the
 * touch, text, focus, layout and editor listeners. Later calls from the manager go through the
 * public methods: focus, text, bounds, colours, secure input and removal. While position-ratio
 * keeping is on, a layout listener on the container shifts the field vertically when the
 * container's size changes, measured against the size recorded at construction.
 */
package org.libsdl.app.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

import shared_enums.NativeOverlayManagerEnums;

/**
 * Holds one field; the tag identifies it in every callback to the manager, and remove() undoes
 * what the constructor adds to the container.
 */
public class TextFieldAdapter {

    public String tag;
    public EditText editText;
    ViewGroup container;
    NativeOverlayManager mManager;
    public View.OnLayoutChangeListener mLayoutChangeListener;
    /**
     * Bounds as first read from the JSON; setBounds() does not update this or mOriginalPosition.
     */
    public Rect mOriginalBounds;
    public Point mOriginalPosition;
    public int mOriginalScreenWidth;
    public int mOriginalScreenHeight;
    /**
     * Last container size given to adjustTextFieldPosition; it starts at the construction size, so
     * a layout pass that reports that same size changes nothing.
     */
    public Point mLatestHandledScreenSize;

    public String placeholder;
    public boolean mKeepPositionRatio;

    /**
     * Throws JSONException if "bounds" is missing or lacks x, y, width or height, or if "padding"
     * or "hitExtra" is neither an int nor an object.
     */
    public TextFieldAdapter(NativeOverlayManager manager, final ViewGroup container, String tag, JSONObject jsonProperties)
            throws JSONException {
        this.mManager = manager;
        this.container = container;
        this.tag = tag;

        JSONObject boundsJson = jsonProperties.getJSONObject("bounds");
        Rect bounds = extractRect(boundsJson);
        mOriginalBounds = bounds;
        // Enum values arrive as ordinals; an absent key falls back to DONE and the default
        // keyboard.
        int returnType = jsonProperties.optInt("returnType", NativeOverlayManagerEnums.RETURN_TYPE_DONE.ordinal());
        int keyboardType = jsonProperties.optInt("keyboardType", NativeOverlayManagerEnums.KEYBOARD_TYPE_DEFAULT.ordinal());
        boolean secure = jsonProperties.optBoolean("secure", false);
        float fontSize = (float) jsonProperties.optDouble("fontSize", 18);
        int textColor = jsonProperties.optInt("textColor", Color.BLACK);
        int backgroundColor = jsonProperties.optInt("backgroundColor", Color.WHITE);
        placeholder = jsonProperties.optString("placeholder");
        boolean rtl = jsonProperties.optBoolean("rtl");
        boolean locked = jsonProperties.optBoolean("locked");
        boolean multiline = jsonProperties.optBoolean("multiline", false);
        boolean textView = jsonProperties.optBoolean("textView", false);
        mKeepPositionRatio = jsonProperties.optBoolean("keepPositionRatio", true);


        mOriginalPosition = new Point(bounds.left, bounds.top);
        // Container size at this moment is the reference for later repositioning in
        // adjustTextFieldPosition.
        mOriginalScreenWidth = container.getWidth();
        mOriginalScreenHeight = container.getHeight();
        mLatestHandledScreenSize = new Point(container.getWidth(), container.getHeight());

        int leftPadding = 0;
        int rightPadding = 0;
        // An int pads both sides equally, so "padding": 8 gives 8 left and 8 right; an object sets
        // each side and a missing side is 0. Top and bottom padding are always 0.
        if (jsonProperties.has("padding")) {
            if (jsonProperties.get("padding") instanceof Integer) {
                leftPadding = rightPadding = jsonProperties.getInt("padding");
            } else {
                JSONObject paddingObj = jsonProperties.getJSONObject("padding");
                leftPadding = paddingObj.optInt("left", 0);
                rightPadding = paddingObj.optInt("right", 0);
            }
        }

        int leftHitExtraSpace = 0;
        int topHitExtraSpace = 0;
        int rightHitExtraSpace = 0;
        int bottomHitExtraSpace = 0;
        if (jsonProperties.has("hitExtra")) {
            // Same int-or-object form as padding, but for all four sides of the touch area.
            if (jsonProperties.get("hitExtra") instanceof Integer) {
                leftHitExtraSpace = topHitExtraSpace = rightHitExtraSpace = bottomHitExtraSpace = jsonProperties.getInt("hitExtra");
            } else {
                JSONObject hitExtraObj = jsonProperties.getJSONObject("hitExtra");
                leftHitExtraSpace = hitExtraObj.optInt("left", 0);
                topHitExtraSpace = hitExtraObj.optInt("top", 0);
                rightHitExtraSpace = hitExtraObj.optInt("right", 0);
                bottomHitExtraSpace = hitExtraObj.optInt("bottom", 0);
            }
        }

        // Both variants hand focus back to the container when Back reaches the field before the
        // IME. The textView variant also reports that it is not a text editor, so the view itself
        // does not ask for an input connection.
        if (textView) {
            editText = new EditText(mManager.getActivity()) {
                @Override
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        container.requestFocus();
                    }
                    return super.onKeyPreIme(keyCode, event);
                }

                @Override
                public boolean onCheckIsTextEditor() {
                    return false;
                }
            };
        } else {
            editText = new EditText(mManager.getActivity()) {
                @Override
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        container.requestFocus();
                    }
                    return super.onKeyPreIme(keyCode, event);
                }
            };
        }
        // The size is taken as raw pixels after rounding, so 17.6 becomes 18 px.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(fontSize));
        editText.setTextColor(textColor);
        editText.setBackgroundColor(backgroundColor);
        editText.setHint(placeholder);
        editText.setPadding(leftPadding, 0, rightPadding, 0);
        editText.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
        editText.setEnabled(!locked);
        editText.setSingleLine(!multiline);
        editText.setFocusableInTouchMode(true);
        int imeOpt;
        // SEARCH, NEXT, GO and SEND map to their IME actions; any other value, including an
        // unknown ordinal, gets DONE.
        if (returnType == NativeOverlayManagerEnums.RETURN_TYPE_SEARCH.ordinal())
            imeOpt = EditorInfo.IME_ACTION_SEARCH;
        else if (returnType == NativeOverlayManagerEnums.RETURN_TYPE_NEXT.ordinal())
            imeOpt = EditorInfo.IME_ACTION_NEXT;
        else if (returnType == NativeOverlayManagerEnums.RETURN_TYPE_GO.ordinal())
            imeOpt = EditorInfo.IME_ACTION_GO;
        else if (returnType == NativeOverlayManagerEnums.RETURN_TYPE_SEND.ordinal())
            imeOpt = EditorInfo.IME_ACTION_SEND;
        else
            imeOpt = EditorInfo.IME_ACTION_DONE;

        // NO_EXTRACT_UI stops the IME from opening its full-screen editor in landscape, so the
        // overlay stays visible.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | imeOpt);
        // URI and EMAIL take precedence over secure, so a secure field with the EMAIL keyboard is
        // not a password field.
        if (keyboardType == NativeOverlayManagerEnums.KEYBOARD_TYPE_URI.ordinal()) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else if (keyboardType == NativeOverlayManagerEnums.KEYBOARD_TYPE_EMAIL.ordinal()) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (secure) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        editText.setTypeface(Typeface.SANS_SERIF);
        // Width and height come from the bounds and the position from left and top margins against
        // the container's left edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        layoutParams.leftMargin = bounds.left;
        layoutParams.topMargin = bounds.top;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        container.addView(editText, layoutParams);

        final int finalLeftHitExtraSpace = leftHitExtraSpace;
        final int finalTopHitExtraSpace = topHitExtraSpace;
        final int finalRightHitExtraSpace = rightHitExtraSpace;
        final int finalBottomHitExtraSpace = bottomHitExtraSpace;
        // Enlarge the touch area of the field once it has been laid out
        container.post(new Runnable() {
            @Override
            public void run() {
                Rect editTextRect = new Rect();
                editText.getHitRect(editTextRect);
                editTextRect.left -= finalLeftHitExtraSpace;
                editTextRect.top -= finalTopHitExtraSpace;
                editTextRect.right += finalRightHitExtraSpace;
                editTextRect.bottom += finalBottomHitExtraSpace;
                container.setTouchDelegate(new TouchDelegate(editTextRect, editText));
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Fires for every change, including setText, clearText and appendText, and reports the
            // whole current text rather than the changed range.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String textValue = s.toString();
                mManager.textBoxDidEdit(TextFieldAdapter.this.tag, textValue);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is hidden while the field has focus and restored on blur. Losing focus
                // also sends the final text.
                if (hasFocus) {
                    editText.setHint("");
                    editText.setCursorVisible(true);
                    mManager.textBoxDidGainFocus(tag);
                } else {
                    editText.setHint(placeholder);
                    editText.setCursorVisible(false);
                    String textValue = editText.getText().toString();
                    mManager.textBoxDidLooseFocus(tag, textValue);
                }
            }
        };

        editText.setOnFocusChangeListener(focusChangeListener);

        mLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The container's new right and bottom edges are passed as the width and height
                // that the ratio logic compares.
                if (mKeepPositionRatio) {
                    adjustTextFieldPosition(editText, right, bottom);
                }
            }
        };
        container.addOnLayoutChangeListener(mLayoutChangeListener);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only SEARCH and DONE report a return and consume the action. NEXT, GO and SEND
                // return false, so the default editor handling runs and the manager hears nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    String textValue = v.getText().toString();
                    mManager.textBoxDidReturn(tag, textValue);
                    return true;
                }
                return false;
            }
        });
        // Suppress the text selection action mode
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    /**
     * Clears the container's touch delegate even if another overlay set it more recently.
     */
    public void remove() {
        container.removeView(editText);
        container.setTouchDelegate(null);
        container.removeOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * Takes focus first so the IME is shown for this field.
     */
    public void setFocus() {
        editText.requestFocus();
        InputMethodManager mgr = (InputMethodManager) mManager.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editText, 0);
    }

    /**
     * Uses the field's window token to hide the keyboard; the focus listener then reports the loss
     * of focus with the text.
     */
    public void clearFocus() {
        editText.clearFocus();
        InputMethodManager mgr = (InputMethodManager) mManager.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Switches the field to multi-line for good, so appended newlines are kept and shown; the text
     * watcher reports the result.
     */
    public void appendText(String append) {
        editText.setSingleLine(false);
        editText.append(append);
    }

    public void setText(String textValue) {
        editText.setText(textValue);
    }

    public void clearText() {
        setText("");
    }

    public void setTextFieldEnabled(boolean enabled) {
        editText.setEnabled(enabled);
    }

    /**
     * Turning secure off sets plain text and drops any URI or email variation set at construction.
     */
    public void setSecured(boolean secured) {
        if (secured) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Moves or resizes the view only; the reference position used by adjustTextFieldPosition stays
     * the constructor's.
     */
    public void setBounds(JSONObject jsonObject) throws JSONException {
        Rect rect = extractRect(jsonObject);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        editText.setLayoutParams(layoutParams);
    }

    /**
     * Only keys that are present are applied; a present key that is not an int throws
     * JSONException.
     */
    public void setProperties(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("textColor")) {
            int textColor = jsonObject.getInt("textColor");
            editText.setTextColor(textColor);
        }
        if (jsonObject.has("backgroundColor")) {
            int backgroundColor = jsonObject.getInt("backgroundColor");
            editText.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * True only when this field is the activity's focused view.
     */
    public boolean isFocused() {
        return mManager.getActivity().getCurrentFocus() == editText;
    }

    /**
     * Reads x, y, width and height into a Rect: {x:10, y:20, width:100, height:40} gives left 10,
     * top 20, right 110, bottom 60. A missing key throws JSONException.
     */
    public static Rect extractRect(JSONObject jsonObject) throws JSONException {
        Rect rect = new Rect();
        rect.left = jsonObject.getInt("x");
        rect.top = jsonObject.getInt("y");
        rect.right = rect.left + jsonObject.getInt("width");
        rect.bottom = rect.top + jsonObject.getInt("height");
        return rect;
    }

    /**
     * Only the vertical position is adjusted, so a change in width alone just updates the recorded
     * size.
     */
    private void adjustTextFieldPosition(TextView textField, int width, int height) {

        // Skip a screen size that has already been handled
        if (mLatestHandledScreenSize.x == width && mLatestHandledScreenSize.y == height) {
            return;
        }

        mLatestHandledScreenSize.x = width;
        mLatestHandledScreenSize.y = height;

        // Shifts the field up by how much the container has shrunk since construction. With
        // original y 500 and height 1000, a height of 600 gives y 100, and a return to 1000 gives
        // 500 again.
        textField.setY(mOriginalPosition.y - (mOriginalScreenHeight - height));
    }
}
