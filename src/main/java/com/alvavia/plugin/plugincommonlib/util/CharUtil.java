/*
 * Classifies single characters by Unicode block or by numeric value. It checks whether a Korean
 * character is Hangul, whether it is a complete syllable, and whether it is a letter or a digit.
 */
package com.alvavia.plugin.plugincommonlib.util;

public class CharUtil {
    //한글 문자의 완성여부
    public static boolean isCharacterComplete(char c) {
        // Only the HANGUL_JAMO block counts as incomplete, so compatibility jamo such as 'ㄱ' are
        // reported complete, and so is any non-Korean character.
        String unicode = Character.UnicodeBlock.of(c).toString();

        if(unicode.equals("HANGUL_JAMO")){
            return false;
        }
        else{
            return true;
        }

    }
    //한글판별
    public static boolean isHangul(char c) {
        String unicode = Character.UnicodeBlock.of(c).toString();

        if(unicode.equals("HANGUL_JAMO") || unicode.equals("HANGUL_SYLLABLES") || unicode.equals("HANGUL_COMPATIBILITY_JAMO")){
            return true;
        }
        else{
            return false;
        }
    }
    //알파벳판별
    public static boolean isAlphabet(char c){
        // Latin letters in either case give 10 to 35, for example 'a' and 'A' both give 10, while
        // characters with no numeric value give -1.
        int int_value = (Character.getNumericValue(c));
        if( int_value >= 10 && int_value <= 35){
            return true;
        }
        else{
            return false;
        }

    }
    //숫자판별
    public static boolean isNumeric(char c) {
        // Any character whose numeric value is 0 to 9 passes, including digits from other scripts,
        // while non-integer values give -2 and are rejected.
        int int_value = (Character.getNumericValue(c));
        if( int_value >= 0 && int_value <= 9){
            return true;
        }
        else{
            return false;
        }

    }
}
