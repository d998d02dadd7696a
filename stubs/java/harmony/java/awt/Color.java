// Stand-in for harmony.java.awt.Color of the Android port of iText, written from its callers:
// the colours the app names, as the java.awt.Color that iText 2.1.7 takes.
package harmony.java.awt;

public class Color extends java.awt.Color {

    /**
     * Only RED is defined here, unlike the library class, which names the full java.awt.Color set.
     */
    public static final Color RED = new Color(255, 0, 0);

    public Color(int r, int g, int b) {
        super(r, g, b);
    }
}
