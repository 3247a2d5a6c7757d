/*
 * Accumulates character, non-whitespace and word totals over successive text samples, and prices
 * them from a four-field billing string "number unit amount currency" read from
 * AppPreferences.billing. doWordCount counts words split on whitespace, while doCJKVWordCount
 * counts each ideograph or listed CJK punctuation mark as one word. Totals only grow until reset
 * is called. getCountMessage turns the total matching the unit into a price rounded to two
 * decimals.
 */
package melbetix;

public class WordCount {

    /**
     * Running totals: all characters including whitespace, characters excluding whitespace, and
     * words.
     */
    int tcharacters = 0;
    int tnowhites = 0;
    int twords = 0;
    float tprice = 0;
    /**
     * Fallback billing spec. Its number of 0 makes the float division yield NaN for zero counts,
     * which is not greater than 0, so no price is shown.
     */
    private String[] fields = { "0", "words", "0.0", "dollars"};

    int number;
    String unit;
    float amount;
    String currency;

    public WordCount() {
        // Splits on each single whitespace character, so "1000 characters 12.5 EUR" gives four
        // fields. A double space adds an empty field, which makes five fields, so the default is
        // kept.
        String[] sfields = AppPreferences.billing.split("\\s");
        if (sfields != null && sfields.length == 4) {
            fields = sfields;
        }
        String num = fields[0];
        String am = fields[2];
        if (num != null && am != null) {
            // A non-numeric first or third field throws NumberFormatException from the
            // constructor.
            number = Integer.parseInt(num);
            amount = Float.parseFloat(am);
            unit = fields[1];
            currency = fields[3];
        }
    }

    public void setCharsCount(int c) {
        this.tnowhites = c;
    }
    public void setAllCharsCount(int c) {
        this.tcharacters = c;
    }

    public void setWordCount(int c) {
        this.twords = c;
    }

    public int getCharsCount() {
        return tnowhites;
    }

    public int getAllCharsCount() {
        return tcharacters;
    }

    public int getWordCount() {
        return twords;
    }

    /**
     * Returns an empty string when the unit or currency is missing or the price rounds to 0 or
     * less. An unknown unit leaves tprice at its previous value.
     */
    public String getCountMessage() {
        String billing = "";
        if (unit != null && currency != null) {
            if (unit.equals("x-characters")) {
                tprice = (tcharacters * amount) / number;
            }
            else if (unit.equals("characters")) {
                // For "1000 characters 12.5 EUR" and 2400 non-whitespace characters, 2400 * 12.5 /
                // 1000 gives 30.0, shown as "30.0 EUR".
                tprice = (tnowhites * amount) / number;
            }
            else if (unit.equals("words")) {
                tprice = (twords * amount) / number;
            }
            tprice = round(tprice, 2);
            if (tprice > 0) {
                String val = String.valueOf(tprice);
                billing = val + " " + currency;
            }
        }
        return billing;
    }

    /**
     * Computes the same price as getCountMessage into tprice, but without rounding or building a
     * message.
     */
    public void setBilling() {
        if (unit != null && currency != null) {
            if (unit.equals("x-characters")) {
                tprice = (tcharacters * amount) / number;
            }
            else if (unit.equals("characters")) {
                tprice = (tnowhites * amount) / number;
            }
            else if (unit.equals("words")) {
                tprice = (twords * amount) / number;
            }
        }
    }

    /**
     * Rounds half up at the given number of decimal places: 3.14159 with places 2 becomes 314.159,
     * then 314, then 3.14.
     */
    float round(float val, int places) {
        long factor = (long)Math.pow(10,places);
        val = val * factor;
        long tmp = Math.round(val);
        return (float)tmp/factor;
    }

    public void doWordCount(String ctext) {
        if (ctext == null || ctext.length() == 0) {
            return;
        }
        char[] chars = ctext.toCharArray();
        int characters = chars.length;
        int nowhites = characters;
        int words = 0;
        // The last character decides whether a final word is counted, since the loop below counts
        // a word only when whitespace follows it.
        char space = chars[characters-1];
        if ( characters != 0 &&
            (space != ' ') &&
            (space != '\n') &&
            (space != '\r') &&
            (space != '\t') &&
            (space != '\u3000') &&
            (space != '\u00A0') ) {
            // For "ab cd", the final 'd' gives 1 here and the space after "ab" adds 1 in the loop,
            // making 2. For "ab ", this stays 0 and the loop gives 1.
            words = 1; // always add last word
        }
        boolean word = false;
        for(int i = 0; i<chars.length; i++) {
            switch(chars[i]) { //here we check for whitespace characters
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                case '\u00A0':
                case '\u3000':
                    nowhites--;
                    if(word) {
                        words++;
                        word = false;
                    }
                    break;
                default:
                    word = true;
                    break;
            }
        }
        // Results are added to the running totals rather than replacing them.
        this.tcharacters= this.tcharacters + characters;
        this.tnowhites = this.tnowhites + nowhites;
        this.twords = this.twords + words;
    }

    public void doCJKVWordCount(String ctext) {
        // Tags are stripped by parseTags before counting, so markup adds nothing to any total.
        ctext = XMLHelper.parseTags(ctext);
        if (ctext == null || ctext.length() == 0) {
            return;
        }
        char[] chars = ctext.toCharArray();
        int characters = chars.length;
        int nowhites = characters;
        int words = 0;
        for(int i = 0; i<chars.length; i++) {
            char c = chars[i];
            switch(c) { // whitespace characters
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                case '\u00A0':
                case '\u3000':
                    nowhites--;
                    break;
                default:
                    // Character.codePointAt joins a surrogate pair into one code point, so a
                    // supplementary ideograph is tested as a whole.
                    int codepoint = Character.codePointAt(chars, i);
                    if (Character.isSupplementaryCodePoint(codepoint)) {
                        // The low surrogate is skipped, and both character counts drop by one, so
                        // the pair counts as one character.
                        i++;
                        characters--;
                        nowhites--;
                    }
                    // The range and punctuation checks look at the single char c, while
                    // isIdeographic uses the full code point. Other characters, such as Latin
                    // letters, count as characters but not as words. For "漢字 ok" the result is 5
                    // characters, 4 non-whitespace and 2 words.
                    if (Character.isIdeographic(codepoint) ||
                       (c >= '\uFF00' && c <= '\uFFEF') || // halfwidth and fullwidth forms block (FF00..FFEF)
                        c == '\u3001' || c == '\u3002' ||
                        c == '\u3010' || c == '\u3011' ||
                        c == '\u300C' || c == '\u300D' ||
                        c == '\u300E' || c == '\u300F' ||
                        c == '\u300A' || c == '\u300B' ||
                        c == '\u3008' || c == '\u3009' ||
                        c == '\u22EF' || c == '\u2026' || c == '\u2025' ||
                        c == '\u303D' || c == '\u301C'
                        ) {
                        words++;
                    }
                    break;
            }
        }
        this.tcharacters= this.tcharacters + characters;
        this.tnowhites = this.tnowhites + nowhites;
        this.twords = this.twords + words;
    }

    /**
     * Clears the three running totals; tprice and the billing fields are left as they are.
     */
    public void reset() {
        this.tcharacters = 0;
        this.tnowhites = 0;
        this.twords = 0;
    }

}
