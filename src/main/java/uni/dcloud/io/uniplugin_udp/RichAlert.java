/*
 * Declares a public class with no fields or methods of its own.
 */
package uni.dcloud.io.uniplugin_udp;

public class RichAlert {
}
