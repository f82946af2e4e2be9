/*
 * Builds an EditText from a JSON attribute object, places it at absolute pixel coordinates inside
 * a RelativeLayout, and reports edits, focus changes and return-key presses to the Bridge under
 * the field's tag. The constructor does all the setup. Later calls can reposition it, recolour it,
 * move focus and the soft keyboard, replace its text, or detach it. The field and the container
 * share a TouchDelegate that enlarges the field's tappable area.
 */
package com.brilefen.SlateMath;

import android.content.Context;
import android.graphics.Color;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class TextFieldAdapter {
  /**
   * Passed back with each Bridge callback so the receiver can tell which field raised it.
   */
  public String tag;
  public EditText editText;
  RelativeLayout container;
  Bridge bridge;
  
  /**
   * Only "bounds" is required and must hold x, y, width and height. Other keys fall back to
   * defaults, but a "padding" or "hitExtra" that is neither an integer nor an object throws
   * JSONException.
   */
  public TextFieldAdapter(final Bridge bridge, final RelativeLayout container, String tag, JSONObject attributes) throws JSONException {
    this.bridge = bridge;
    this.container = container;
    this.tag = tag;

    Rect bounds = extractRect(attributes.getJSONObject("bounds"));

    int returnType = attributes.optInt("returnType", Bridge.RETURN_TYPE_DONE);
    int keyboardType = attributes.optInt("keyboardType", Bridge.KEYBOARD_TYPE_DEFAULT);
    
    boolean secure = attributes.optBoolean("secure", false);

    // The size is rounded and applied in pixels further down, so the default 18 means 18 px, not
    // scaled units.
    float fontSize = (float)attributes.optDouble("fontSize", 18);
    int textColor = attributes.optInt("textColor", Color.BLACK);
    int backgroundColor = attributes.optInt("backgroundColor", Color.WHITE);
    String placeholder = attributes.optString("placeholder");
  
    boolean rtl = attributes.optBoolean("rtl");
      
    boolean locked = attributes.optBoolean("locked");
    boolean multiline = attributes.optBoolean("multiline", false);
    // These are final so that the posted Runnable can capture them after the constructor returns.
    final int extraLeft, extraTop, extraRight, extraBottom;

    int leftPadding = 0;
    int rightPadding = 0;
    // An integer pads left and right equally, while an object may set each side. Top and bottom
    // padding are always zero.
    if (attributes.has("padding")) {
      if (attributes.get("padding") instanceof Integer) {
        int padding = attributes.getInt("padding");
        leftPadding = rightPadding = padding;
      } else {
        JSONObject padding = attributes.getJSONObject("padding");
        leftPadding = padding.optInt("left", 0);
        rightPadding = padding.optInt("right", 0);
      }
    }

    // Setup extended "hit" area
    if (attributes.has("hitExtra")) {
      // A single integer widens all four sides, so 10 turns a 100x40 field into a 120x60 touch
      // area.
      if (attributes.get("hitExtra") instanceof Integer) {
        int hitExtra = attributes.getInt("hitExtra");

        extraLeft = extraTop = extraRight = extraBottom = hitExtra;
      } else {
        JSONObject hitExtra = attributes.getJSONObject("hitExtra");

        extraLeft = hitExtra.optInt("left", 0);
        extraTop = hitExtra.optInt("top", 0);
        extraRight = hitExtra.optInt("right", 0);
        extraBottom = hitExtra.optInt("bottom", 0);
      }
    } else {
      extraLeft = extraTop = extraRight = extraBottom = 0;
    }

    editText = new EditText(bridge.getActivity()) {
      @Override
      public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // On Back, the container is asked to take focus before the keyboard handles the key. The
        // event still goes on to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
          container.requestFocus();
        }
        return super.onKeyPreIme(keyCode, event);
      }
    };
    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(fontSize));
    editText.setTextColor(textColor);
    editText.setBackgroundColor(backgroundColor);
    editText.setHint(placeholder);
    editText.setPadding(leftPadding, 0, rightPadding, 0);

    editText.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
    editText.setEnabled(!locked);
    editText.setSingleLine(!multiline);
    
    // Keyboard return type
    int imeOptions;
    switch (returnType) {
      case Bridge.RETURN_TYPE_SEARCH:
        imeOptions = EditorInfo.IME_ACTION_SEARCH;
        break;
      case Bridge.RETURN_TYPE_NEXT:
        imeOptions = EditorInfo.IME_ACTION_NEXT;
        break;
      case Bridge.RETURN_TYPE_GO:
        imeOptions = EditorInfo.IME_ACTION_GO;
        break;
      case Bridge.RETURN_TYPE_SEND:
        imeOptions = EditorInfo.IME_ACTION_SEND;
        break;
      default:
        imeOptions = EditorInfo.IME_ACTION_DONE;
        break;
    }

    // The flag keeps the keyboard from swapping the field for a full-screen editor.
    editText.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

    // Keyboard type
    if (keyboardType == Bridge.KEYBOARD_TYPE_URI) {
      // URL
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }

    // This chain is separate from the URI check, so a secure URI field ends up with the password
    // type, and an email field ignores "secure".
    if (keyboardType == Bridge.KEYBOARD_TYPE_EMAIL) {
      // EmailAddress
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    } else if (secure) {
      editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }

    editText.setTypeface(Typeface.SANS_SERIF); // Default font
    // Combines vertical centring with the horizontal side chosen from "rtl".
    editText.setGravity(Gravity.CENTER_VERTICAL | (rtl ? Gravity.RIGHT : Gravity.LEFT)); // Default vertical alignment
    
    // The layout params take the field's width and height from the bounds, and its top-left corner
    // becomes the left and top margins.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
    params.leftMargin = bounds.left;
    params.topMargin = bounds.top;


    container.addView(editText, params);

    // Posting defers the work until after layout; before that, getHitRect would not yet reflect
    // the field's position.
    container.post(new Runnable() {
      @Override
      public void run() {
        Rect delegateArea = new Rect();
        editText.getHitRect(delegateArea);
        delegateArea.left -= extraLeft;
        delegateArea.top -= extraTop;
        delegateArea.right += extraRight;
        delegateArea.bottom += extraBottom;
        // A view holds only one TouchDelegate, so a later adapter on the same container replaces
        // this one, and remove() clears it.
        container.setTouchDelegate(new TouchDelegate(delegateArea, editText));
      }
    });

    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every change, including setText and clearText, so the Bridge also hears about
        // text that was set in code.
        bridge.textBoxDidEdit(TextFieldAdapter.this.tag, s.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focused) {
        if (focused) {
          bridge.textBoxDidGainFocus(TextFieldAdapter.this.tag);
        } else {
          bridge.textBoxDidLooseFocus(TextFieldAdapter.this.tag);
        }
      }
    });

    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only Search and Done are consumed and reported. Next, Go and Send return false and get
        // the editor's default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
          bridge.textBoxDidReturn(TextFieldAdapter.this.tag, view.getText().toString());
          return true;
        } else {
          return false;
        }

      }
    });
    
    // disable popupmenu that appears on double tap
    editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          return false;
      }

      public void onDestroyActionMode(ActionMode mode) {}

      // Returning false stops the selection action mode from starting, so no copy/paste bar
      // appears.
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
          return false;
      }

      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
          return false;
      }
    });
  }

  /**
   * Clears the container's touch delegate along with the view, so no enlarged hit area stays
   * pointing at a detached field.
   */
  public void remove() {
    container.removeView(editText);
    container.setTouchDelegate(null);
  }

  /**
   * After taking focus, the keyboard is requested explicitly; the focus listener then reports
   * textBoxDidGainFocus.
   */
  public void setFocus() {
    editText.requestFocus();

    InputMethodManager imm = (InputMethodManager)bridge.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(editText, 0);
  }

  /**
   * Losing focus triggers textBoxDidLooseFocus through the focus listener, and the keyboard is
   * hidden through the field's window token.
   */
  public void clearFocus() {
    editText.clearFocus();

    InputMethodManager imm = (InputMethodManager)bridge.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }

  public void setText(String value) {
    editText.setText(value);
  }

  public void clearText() {
    // Goes through the text watcher, so the Bridge receives textBoxDidEdit with an empty string.
    setText("");
  }
  
  /**
   * Takes the rectangle object itself, not one wrapped in "bounds" as the constructor expects. It
   * replaces the layout params entirely.
   */
  public void setBounds(JSONObject attributes) throws JSONException
  {
    Rect bounds = extractRect(attributes);
    RelativeLayout.LayoutParams params = 
      new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
    
    params.leftMargin = bounds.left;
    params.topMargin = bounds.top;        
    
    editText.setLayoutParams(params);
  }

  /**
   * Only textColor and backgroundColor are read; a missing key leaves the current value unchanged.
   */
  public void setProperties(JSONObject attributes) throws JSONException
  {
    if (attributes.has("textColor")) {
      int textColor = attributes.getInt("textColor");
      editText.setTextColor(textColor);
    }

    if (attributes.has("backgroundColor")) {
      int backgroundColor = attributes.getInt("backgroundColor");
      editText.setBackgroundColor(backgroundColor);
    }
  }
  
  public boolean isFocused() {
    // Compares the activity's focused view with this field by reference.
    return bridge.getActivity().getCurrentFocus() == editText;
  }
  
  // Convert JSON to Rect (utility function, maybe move to a Util class)  
  public static Rect extractRect(JSONObject obj) throws JSONException {
    // Turns origin and size into edges: x=10, y=20, width=100, height=40 gives left 10, top 20,
    // right 110, bottom 60.
    Rect bounds = new Rect();
    bounds.left = obj.getInt("x");
    bounds.top = obj.getInt("y");
    bounds.right = bounds.left + obj.getInt("width");
    bounds.bottom = bounds.top + obj.getInt("height");
    
    return bounds;
  }

}
