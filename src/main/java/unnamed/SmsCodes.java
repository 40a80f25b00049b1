/*
 * Paid and free code rows are looked up in the bundled /dcn.bin table by a key built from
 * concatenated strings. isValid checks that a string is made only of digits.
 */
package unnamed;

import java.util.Hashtable;

public final class SmsCodes
{
    /**
     * The check is true only when every char is '0'-'9', so an empty string counts as valid.
     */
    public static boolean isValid(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
            {
                return false;
            }
        }
        return true;
    }

    public static String[] lookup(String vendor, String game, String action, String model)
    {
        return row(vendor + game + action + model);
    }

    /**
     * The key is the same as lookup's with the price appended, so "12304501101" becomes
     * "123045011014" for price "4".
     */
    public static String[] lookupFreeCodes(String vendor, String game, String action, String model, String price)
    {
        return row(vendor + game + action + model + price);
    }

    /**
     * Only the first ';' group of the row is returned. "10665555,DCPAID,2,标签,false" becomes five
     * strings.
     */
    private static String[] row(String key)
    {
        Hashtable table = AppState.loadTable("/dcn.bin");
        return (String[]) AppState.loadObject((String) table.get(key))[0];
    }
}
