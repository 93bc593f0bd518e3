/*
 * Static string helpers: a null-or-empty test, joining objects by their toString with a separator,
 * padding to a minimum length on either side, and a check for characters outside an allowed set.
 */
package com.beldetia.utils;

public class StringUtil
{
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String join(String joiner, Object[] elements) {
        int count = elements.length;

        if ( count > 0 ) {
            StringBuilder builder = new StringBuilder();
            // The first element is added without a joiner so separators fall only between
            // elements, e.g. join(", ", {1, 2, 3}) gives "1, 2, 3"; a null element throws
            // NullPointerException.
            builder.append(elements[0].toString());

            for (int i = 1; i < count; ++i) {
                builder.append(joiner);
                builder.append(elements[i].toString());
            }

            return builder.toString();
        }
        else {
            return "";
        }
    }

    public static String padLeft(String value, int length, char c)
    {
        String result = value;

        int lenOri = value.length();

        // Only shorter values are padded, e.g. padLeft("7", 3, '0') gives "007"; a value at or
        // past length comes back unchanged, never cut.
        if ( lenOri < length )
        {
            StringBuilder builder = new StringBuilder();
            while ( lenOri < length )
            {
                builder.append(c);
                ++lenOri;
            }

            builder.append(value);
            result = builder.toString();
        }

        return result;
    }

    public static String padRight(String value, int length, char c)
    {
        String result = value;

        int lenOri = value.length();

        // e.g. padRight("ab", 4, '.') gives "ab..".
        if ( lenOri < length )
        {
            StringBuilder builder = new StringBuilder();

            builder.append(value);

            while ( lenOri < length )
            {
                builder.append(c);
                ++lenOri;
            }

            result = builder.toString();
        }

        return result;
    }

    public static boolean isConSpeCharacters(String str)
    {
        // Strips CJK ideographs U+4E00 to U+9FA5, ASCII letters and digits, hyphens, underscores
        // and whitespace; every group may match empty, so these characters are removed in any
        // order. Anything left counts as special: "Ab-1_x y" becomes "" and gives false, while
        // "a@b" leaves "@" and gives true.
        str = str.replaceAll("[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*","");
        if (str.length()==0)
        {
            return false;
        }
        else{
            return true;
        }
    }
}
