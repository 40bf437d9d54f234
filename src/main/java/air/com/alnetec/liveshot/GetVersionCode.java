/*
 * Prints a fixed version string to standard output and exits.
 */
package air.com.alnetec.liveshot;

public class GetVersionCode {

	public static void main(String[] args) {
        System.out.println("1.5.0");
    }
}
