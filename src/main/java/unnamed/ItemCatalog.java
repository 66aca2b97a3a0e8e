package unnamed;

import javax.microedition.midlet.MIDlet;

import phone.Midlet;

/* The coin packages sold for real money: their prices (names, shown in the coin screen; "0" disables a package),
 * the billing keys and category, all from the MIDlet attributes Ingame-Prices, Ingame-Keys and Ingame-Category.
 * purchase only remembers the request; LoaderTask sends it to the billing service. */
public final class ItemCatalog {
    public static String[] names = { "0", "0", "0" };
    public static String[] keys = { "", "", "" };
    public static String category = "";
    public static boolean loading = false;
    // Set from the MIDlet attribute Billing-Url (GameController2.initMenus); with none no purchase is paid
    public static String billingUrl = null;
    static String pendingKey = null;
    static String pendingTarget = null;

    public static void init() {
        split(((MIDlet) Midlet.instance).getAppProperty("Ingame-Prices"), names);
        split(((MIDlet) Midlet.instance).getAppProperty("Ingame-Keys"), keys);
        String c = ((MIDlet) Midlet.instance).getAppProperty("Ingame-Category");
        if (c != null) {
            category = c;
        }
    }

    private static void split(String list, String[] into) {
        for (int i = 0; list != null && i < into.length; i++) {
            int end = list.indexOf(';');
            into[i] = (end == -1 ? list : list.substring(0, end)).trim();
            list = end == -1 ? null : list.substring(end + 1);
        }
    }

    public static void purchase(String key, String target) {
        pendingKey = key;
        pendingTarget = target;
        loading = true;
    }
}
