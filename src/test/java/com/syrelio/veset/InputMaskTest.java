/*
 * Checks the phone mask attached to an EditText. Blank places show as underscores, typed digits
 * fill the '#' places left to right with the cursor kept after the last filled place, and deleting
 * a digit frees its place. ConfirmPhone is checked on masks built without a field.
 */
package com.syrelio.veset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.syrelio.veset.phone_mask.InputMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone mask: '#' places filled by typed digits, the mask's own digits a fixed prefix. */
@RunWith(RobolectricTestRunner.class)
public class InputMaskTest {

    private static EditText field(String mask, String phone) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        new InputMask(field, mask, phone);
        return field;
    }

    private static void type(EditText field, String digits) {
        // Each digit is inserted at the current cursor, as a keyboard would, so the mask's own
        // cursor moves decide where the next digit lands.
        for (char digit : digits.toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(digit));
        }
    }

    @Test
    public void typedDigitsFillTheMaskInOrderAndBackspaceFreesTheLastPlace() {
        EditText field = field("+7 (###) ###-##-##", "");
        assertEquals("+7 (___) ___-__-__", field.getText().toString());
        // The cursor starts at 4, the first '#' after "+7 (". After four digits it sits at 10,
        // just past the '1' at index 9.
        assertEquals(4, field.getSelectionStart());
        type(field, "9001");
        assertEquals("+7 (900) 1__-__-__", field.getText().toString());
        assertEquals(10, field.getSelectionStart());
        // Removing index 9, the last filled digit, puts its underscore back.
        field.getText().delete(9, 10);
        assertEquals("+7 (900) ___-__-__", field.getText().toString());
        // Only seven places remain, so the eighth digit typed is dropped.
        type(field, "12345678");
        assertEquals("+7 (900) 123-45-67", field.getText().toString());
    }

    @Test
    public void theMasksDigitsStayAsAPrefixAndAStoredPhoneFillsTheMask() {
        EditText field = field("+374 (##) ###-###", "");
        // Deleting inside the fixed "+374" prefix leaves the text unchanged.
        field.getText().delete(3, 4);
        assertEquals("+374 (__) ___-___", field.getText().toString());
        type(field, "12");
        assertEquals("+374 (12) ___-___", field.getText().toString());

        field = field("+374 (##) ###-###", "+374 (12) 345-678");
        assertEquals("+374 (12) 345-678", field.getText().toString());
        // A stored full number is shown as it is, with the cursor at its end, 17 characters.
        assertEquals(17, field.getSelectionStart());
    }

    @Test
    public void confirmPhoneHoldsOnlyForAFullNumber() {
        // A full number passes; one missing its last two digits fails.
        assertTrue(new InputMask("+7 (###) ###-##-##", "+7 (900) 123-45-67").ConfirmPhone());
        assertFalse(new InputMask("+7 (###) ###-##-##", "+7 (900) 123-45").ConfirmPhone());
    }
}
