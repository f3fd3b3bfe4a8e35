package com.syrelio.veset.phone_mask;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.Map;
import java.util.TreeMap;

public class InputMask {

    EditText edtext;
    String mask;
    String[] maskArr;
    String phone;
    String firstSymbol;
    boolean mFormatting;

    public InputMask(EditText edtext, String mask, String phone) {

        this.edtext = edtext;
        this.mask = mask.replaceAll("#", "_");
        this.phone = phone;
        // Keeps only the mask's digits, for example "+7 (___) ___-__-__" gives "7"; that many
        // leading digits are cut from any phone before formatting.
        firstSymbol = this.mask.replaceAll("\\D+", "");
        // Splitting on "" yields one-character strings and, on some runtimes, a leading empty
        // string that Reload ignores.
        maskArr = this.mask.split("");

        if (phone.length() == 0) {
            edtext.setText(this.mask);
        } else {
            // For example, phone "+7 912" has digits "7912", which become "912" after the prefix
            // and render as "+7 (912) ___-__-__".
            edtext.setText(Reload(phone.replaceAll("\\D+", "").substring(firstSymbol.length())));
        }

        int firstIndex = edtext.getText().toString().indexOf('_');
        if (firstIndex == -1) {
            // With no placeholder left, the cursor goes to the end of the fully formatted text.
            edtext.setSelection(Reload(phone.replaceAll("\\D+", "").substring(firstSymbol.length())).length());
        } else {
            edtext.setSelection(firstIndex);
        }

        mFormatting = false;
        edtext.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            String phoneStr;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                phoneStr = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText below fires this watcher again, and that nested call only clears the
                // flag, so each edit is formatted once.
                if (!mFormatting) {
                    mFormatting = true;
                    String at = "";
                    // If the edit left fewer digits than the prefix, for example by deleting into
                    // "+7", the text from before the edit is reformatted instead, which restores
                    // the prefix.
                    if (s.toString().replaceAll("\\D+", "").length() >= firstSymbol.length()) {
                        at =  Reload(s.toString().replaceAll("\\D+", "").substring(firstSymbol.length()));
                    } else {
                        at =  Reload(phoneStr.replaceAll("\\D+", "").substring(firstSymbol.length()));
                    }

                    edtext.setText(at);
                    // Place the cursor right after the last digit
                    int position = 0;
                    // The selection is set after every digit, so it ends just past the last digit
                    // in the text, prefix digits included; "+7 (912) ___" ends at 7.
                    for (int i = 0; i < at.length(); i++) {
                        String index = at.substring(i, i + 1);
                        if (index.matches("[0-9]*")) {
                            edtext.setSelection((position+1));
                        }
                        position++;
                    }
                } else {
                    mFormatting = false;
                }
            }
        });

        // A tap moves the cursor to the first empty slot, or to the end when none is left.
        edtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int firstIndex = edtext.getText().toString().indexOf('_');
                if (firstIndex == -1) {
                    edtext.setSelection(edtext.getText().toString().length());
                } else {
                    edtext.setSelection(firstIndex);
                }
            }
        });

    }

    /**
     * Builds a view-less instance that ConfirmPhone can use to check a stored phone.
     */
    public InputMask(String mask, String phone) {

        this.mask = mask.replaceAll("#", "_");
        this.phone = phone;
        firstSymbol = this.mask.replaceAll("\\D+", "");
        maskArr = this.mask.split("");
    }
    public boolean ConfirmPhone() {
        boolean result = false;

        String at = Reload(phone.replaceAll("\\D+", "").substring(firstSymbol.length()));

        // indexOf gives -1 when every slot is filled.
        if (at.indexOf("_") <= 0) {
            result = true;
        }
        return result;
    }

    // Fills the mask's "_" placeholders with the given digits in order
    private String Reload(String temp) {

        // Both maps are keyed by character position, so iterating a TreeMap follows the mask's
        // order; tm holds every character and tm2 only the "_" positions.
        Map<Integer, String> tm = new TreeMap<Integer, String>();
        Map<Integer, String> tm2 = new TreeMap<Integer, String>();

        int count_symbol = 0;
        for (String s : maskArr) {
            if (!s.equals("")) {
                tm.put(count_symbol, s);
                if (s.equals("_")) {
                    tm2.put(count_symbol, s);
                }
                count_symbol++;
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        String[] arr_temp = temp.split("");
        if (temp.length() > 0) {
            // Skips the leading empty element that split("") yields on some runtimes; the loop
            // stops when the digits run out, so extra digits beyond the placeholders are dropped.
            int counter = arr_temp[0].isEmpty() ? 1 : 0;
            for (Map.Entry<Integer, String> entry : tm2.entrySet()) {
                tm.put(entry.getKey(), arr_temp[counter]);
                counter++;
                if (counter == arr_temp.length) {
                    break;
                }
            }
        }

        // With an empty digit string, the mask comes back unchanged.
        for (Map.Entry<Integer, String> entry2 : tm.entrySet()) {
            stringBuilder.append(entry2.getValue());
        }

        return stringBuilder.toString();
    }
}
