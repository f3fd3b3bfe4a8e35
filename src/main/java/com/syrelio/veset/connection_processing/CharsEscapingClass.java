/*
 * Cuts text so it starts at its first opening brace, dropping whatever precedes it; text without a
 * brace yields an empty string.
 */
package com.syrelio.veset.connection_processing;

public class CharsEscapingClass {
    private String input;

    public CharsEscapingClass(String input) {
        this.input = input;
    }

    public String getString() {
        String output = "";
        if(input.contains("{")) {
            // Limit 2 splits only at the first brace, so any later braces stay in the kept tail.
            String[] splitResult = input.split("\\{", 2);
            try {
                output = "{" + splitResult[splitResult.length - 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return output;
    }
}
