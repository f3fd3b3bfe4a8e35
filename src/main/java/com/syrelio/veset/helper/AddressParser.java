/*
 * Turns compact suffixes such as "к2" or "с1" in an address into ", корп. " and ", стр. " parts,
 * and extracts the number that follows either part. getUserFriendlyAddress applies the корпус rule
 * before the строение rule, and the two getters expect a string already in that form. Every public
 * method overwrites the shared address field.
 */
package com.syrelio.veset.helper;

public class AddressParser {

    private static final String[] NEW_SEPARATING_CHARS = { ", корп. ", ", стр. " };
    private static final String[] MATCHING_PATTERNS = {".*[кК]\\d+.*", ".*[сС]\\d+.*"};
    private static final String[] SPLITTING_PATTERNS = {"[кК]", "[сС]"};
    private static final String[] REPLACE_PATTERNS = {"[кК]\\d+.*", "[сС]\\d+.*"};
    private static final String[] FIRST_PART_PATTERNS = {".*(, корп. )", ".*(, стр. )"};
    private static final String[] LAST_PART_PATTERNS = {",(.*)", ",(.*)"};

    private String address;
    private int index = 0;

    public String getUserFriendlyAddress(String address) {
        this.address = address;
        index = 0;
        replacing();
        return this.address;
    }

    private void replacing() {
        if (index == MATCHING_PATTERNS.length ) return;
        if (address.matches(MATCHING_PATTERNS[index])) {
            String[] splitResult = address.split(SPLITTING_PATTERNS[index]);
            String lastPart = splitResult[splitResult.length - 1];
            // Example: "Ленина 5к2с1" becomes "Ленина 5, корп. 2с1", and the second pass then
            // gives "Ленина 5, корп. 2, стр. 1".
            address = address.replaceFirst(REPLACE_PATTERNS[index], NEW_SEPARATING_CHARS[index] + lastPart);
        }
        index++;
        replacing();
    }

    /*****
     * Парсинг корпуса
     */

    public String getSourceHousing(String address) {
        this.address = address;
        return getAddressNumber(0);
    }

    public String getSourceBuilding(String address) {
        this.address = address;
        return getAddressNumber(1);
    }

    private String getAddressNumber(int index) {
        String result = "";
        if (address.contains(NEW_SEPARATING_CHARS[index])) {
            // The greedy pattern removes everything through the last separator, then everything
            // from the next comma on, so that example yields "2" for корпус and "1" for строение;
            // with no separator the result is "".
            address = address.replaceFirst(FIRST_PART_PATTERNS[index], "");
            address = address.replaceFirst(LAST_PART_PATTERNS[index], "");
            result = address;
        }
        return result;
    }
}
